// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
// The page is never shown: the builder keeps every value it is given, under its setter's name.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {
  public final Map<String, List<Object>> values;

  private JVerifyUIConfig(Map<String, List<Object>> values) {
    this.values = values;
  }

  public static class Builder {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    private Builder keep(String setter, Object... given) {
      values.put(setter, Arrays.asList(given));
      return this;
    }

    public Builder setNavTransparent(boolean value) {
      return keep("setNavTransparent", value);
    }

    public Builder setNavText(String value) {
      return keep("setNavText", value);
    }

    public Builder setNavReturnImgPath(String value) {
      return keep("setNavReturnImgPath", value);
    }

    public Builder setLogoImgPath(String value) {
      return keep("setLogoImgPath", value);
    }

    public Builder setLogoWidth(int value) {
      return keep("setLogoWidth", value);
    }

    public Builder setLogoHeight(int value) {
      return keep("setLogoHeight", value);
    }

    public Builder setLogoOffsetY(int value) {
      return keep("setLogoOffsetY", value);
    }

    public Builder setLogoHidden(boolean value) {
      return keep("setLogoHidden", value);
    }

    public Builder setAuthBGImgPath(String value) {
      return keep("setAuthBGImgPath", value);
    }

    public Builder setNumberColor(int value) {
      return keep("setNumberColor", value);
    }

    public Builder setNumberSize(int value) {
      return keep("setNumberSize", value);
    }

    public Builder setNumFieldOffsetY(int value) {
      return keep("setNumFieldOffsetY", value);
    }

    public Builder setSloganTextColor(int value) {
      return keep("setSloganTextColor", value);
    }

    public Builder setSloganOffsetY(int value) {
      return keep("setSloganOffsetY", value);
    }

    public Builder setLogBtnText(String value) {
      return keep("setLogBtnText", value);
    }

    public Builder setLogBtnTextColor(int value) {
      return keep("setLogBtnTextColor", value);
    }

    public Builder setLogBtnImgPath(String value) {
      return keep("setLogBtnImgPath", value);
    }

    public Builder setLogBtnWidth(int value) {
      return keep("setLogBtnWidth", value);
    }

    public Builder setLogBtnHeight(int value) {
      return keep("setLogBtnHeight", value);
    }

    public Builder setLogBtnOffsetY(int value) {
      return keep("setLogBtnOffsetY", value);
    }

    public Builder setPrivacyState(boolean value) {
      return keep("setPrivacyState", value);
    }

    public Builder setUncheckedImgPath(String value) {
      return keep("setUncheckedImgPath", value);
    }

    public Builder setCheckedImgPath(String value) {
      return keep("setCheckedImgPath", value);
    }

    public Builder setPrivacyTextSize(int value) {
      return keep("setPrivacyTextSize", value);
    }

    public Builder setPrivacyCheckboxSize(int value) {
      return keep("setPrivacyCheckboxSize", value);
    }

    public Builder setPrivacyOffsetY(int value) {
      return keep("setPrivacyOffsetY", value);
    }

    public Builder setPrivacyTextCenterGravity(boolean value) {
      return keep("setPrivacyTextCenterGravity", value);
    }

    public Builder setPrivacyWithBookTitleMark(boolean value) {
      return keep("setPrivacyWithBookTitleMark", value);
    }

    public Builder setDialogTheme(
        int width, int height, int offsetX, int offsetY, boolean isBottom) {
      return keep("setDialogTheme", width, height, offsetX, offsetY, isBottom);
    }

    public Builder setAppPrivacyOne(String name, String url) {
      return keep("setAppPrivacyOne", name, url);
    }

    public Builder setAppPrivacyTwo(String name, String url) {
      return keep("setAppPrivacyTwo", name, url);
    }

    public Builder setAppPrivacyColor(int baseColor, int linkColor) {
      return keep("setAppPrivacyColor", baseColor, linkColor);
    }

    public Builder enableHintToast(boolean enable, Toast toast) {
      return keep("enableHintToast", enable, toast);
    }

    /**
     * A second call replaces the view kept by the first, because keep stores one entry per setter
     * name; the SDK adds each custom view it is given, so a page with several custom views shows
     * only the last here.
     */
    public Builder addCustomView(View view, boolean finish, JVerifyUIClickCallback callback) {
      return keep("addCustomView", view, finish, callback);
    }

    public JVerifyUIConfig build() {
      return new JVerifyUIConfig(values);
    }
  }
}
