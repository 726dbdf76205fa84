/*
 * Declares the push service component that the privacy code enables or disables.
 */
package expo.modules.zettlabjpush

import cn.jpush.android.service.JCommonService

class ZettlabJPushService : JCommonService()
