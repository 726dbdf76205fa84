/*
 * Checks that a file URI names image.jpg inside a UUID-named folder under image-workspaces, then
 * writes at most MAX_BYTES to it. resolve checks the URI's form and canonical path, and that the
 * image does not yet exist. It then follows a chain of markers: a 36-byte proof naming a source
 * UUID, that source's directory and marker files, and either an inbox JSON or a host-owned marker.
 * It also requires the workspace lock to be held elsewhere. write calls resolve again, creates the
 * file exclusively, streams the Writer's output through a counting filter and deletes the partial
 * file on any failure.
 */
package expo.modules.imagemanipulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Capability proof and bounded output writer for host-owned share image workspaces. */
public final class ShareOwnedImageOutput {
  /**
   * 35 × 1024 × 1024 = 36,700,160 bytes, the total a Writer may emit for one output.
   */
  public static final long MAX_BYTES = 35L * 1024 * 1024;
  private static final Pattern UUID =
      Pattern.compile(
          "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  private ShareOwnedImageOutput() {}

  public interface Writer {
    void write(OutputStream destination) throws IOException;
  }

  private static IOException invalid() {
    return new IOException("INVALID_IMAGE_WORKSPACE");
  }

  /**
   * Passes only an existing regular file whose canonical form equals its absolute form, so a path
   * that resolves differently from how it is spelled fails.
   */
  private static File regular(File target) throws IOException {
    if (!target.isFile() || !target.getCanonicalFile().equals(target.getAbsoluteFile()))
      throw invalid();
    return target;
  }

  /** Accepts only the exact canonical image path for an owned share workspace. */
  public static File resolve(File filesDirectory, String imageUri) throws IOException {
    final URI uri;
    try {
      uri = new URI(imageUri);
    } catch (URISyntaxException | IllegalArgumentException error) {
      throw invalid();
    }
    if (!"file".equals(uri.getScheme())
        || uri.getAuthority() != null
        || uri.getQuery() != null
        || uri.getFragment() != null) throw invalid();

    final File target;
    try {
      target = new File(uri);
    } catch (IllegalArgumentException error) {
      throw invalid();
    }
    final File filesRoot = filesDirectory.getCanonicalFile();
    final File workspace = target.getParentFile();
    if (workspace == null || !UUID.matcher(workspace.getName()).matches()) throw invalid();
    final File expected =
        new File(
            new File(new File(filesRoot, "image-workspaces"), workspace.getName()), "image.jpg");
    // Both the canonical target and the raw URI path must equal the rebuilt path, so a URI such as
    // …/image-workspaces/<uuid>/../<uuid>/image.jpg fails the second check even though it resolves
    // to the same file.
    if (!expected.equals(target.getCanonicalFile()) || !expected.getPath().equals(uri.getPath()))
      throw invalid();
    // An image.jpg that is already present is refused, and write also relies on createNewFile to
    // catch one that appears after this check.
    if (target.exists()) throw invalid();

    if (!workspace.isDirectory()
        || !workspace.getCanonicalFile().equals(workspace.getAbsoluteFile())) throw invalid();
    final File proof = regular(new File(workspace, ".prepared-image-v2"));
    // A textual UUID is 36 bytes long; the extra read after readFully rejects a file that grew
    // after length() was sampled.
    if (proof.length() != 36) throw invalid();
    final String sourceId;
    try (RandomAccessFile input = new RandomAccessFile(proof, "r")) {
      final byte[] bytes = new byte[36];
      input.readFully(bytes);
      if (input.read() != -1) throw invalid();
      sourceId = new String(bytes, StandardCharsets.UTF_8);
    }
    if (!UUID.matcher(sourceId).matches()) throw invalid();
    // The proof's UUID names a sources directory that must be a real directory holding the .chat
    // and .image-workspace regular files.
    final File owner = new File(new File(filesRoot, "sources"), sourceId);
    if (!owner.isDirectory() || !owner.getCanonicalFile().equals(owner.getAbsoluteFile()))
      throw invalid();
    regular(new File(owner, ".chat"));
    regular(new File(owner, ".image-workspace"));
    final File inbox = new File(new File(filesRoot, "inbox"), sourceId + ".json");
    final File hostOwned = new File(owner, ".host-owned");
    // If the source has an inbox JSON it must be a regular file; otherwise the source must carry a
    // .host-owned marker instead.
    if (inbox.exists()) regular(inbox);
    else regular(hostOwned);
    final File jobLock = regular(new File(workspace, ".lock"));
    // The workspace lock must be held by another owner; an acquirable lock means no job owns it.
    try (RandomAccessFile probe = new RandomAccessFile(jobLock, "rw")) {
      try {
        // tryLock returns null when another process holds the lock, and
        // OverlappingFileLockException means this JVM already holds it; both count as owned.
        final FileLock acquired = probe.getChannel().tryLock();
        if (acquired != null) {
          acquired.release();
          throw invalid();
        }
      } catch (OverlappingFileLockException ignored) {
      }
    }
    return expected;
  }

  /** Re-proves workspace ownership, then writes a bounded fresh output. */
  public static File write(File filesDirectory, String imageUri, Writer writer) throws IOException {
    final File target = resolve(filesDirectory, imageUri);
    // createNewFile is atomic, so a file created after resolve's exists check makes this fail
    // instead of being overwritten.
    if (!target.createNewFile()) throw invalid();
    try (OutputStream destination =
        new BoundedOutputStream(new FileOutputStream(target))) {
      writer.write(destination);
    } catch (IOException | RuntimeException | Error failure) {
      // Deletes only a plain file whose path still resolves as spelled, then rethrows the original
      // failure; a limit breach from BoundedOutputStream also ends up here.
      if (target.isFile()
          && target.getCanonicalFile().equals(target.getAbsoluteFile())) target.delete();
      throw failure;
    }
    return target;
  }

  /**
   * Counts the bytes passed through; both write overloads go through reserve, so any write that
   * would take the total past MAX_BYTES fails.
   */
  private static final class BoundedOutputStream extends FilterOutputStream {
    private long written;

    BoundedOutputStream(OutputStream delegate) {
      super(delegate);
    }

    private void reserve(int count) throws IOException {
      // Comparing with MAX_BYTES - written avoids overflowing written + count. For example, with
      // 36,700,000 bytes written, a 200-byte write exceeds the remaining 160 and fails before any
      // of its bytes reach the file.
      if (count < 0 || count > MAX_BYTES - written) throw new IOException("IMAGE_WORKSPACE_LIMIT");
      written += count;
    }

    @Override
    public void write(int value) throws IOException {
      reserve(1);
      out.write(value);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      // The range is checked before reserve, so a bad range uses no quota; the form offset >
      // length - count avoids int overflow.
      if (offset < 0 || count < 0 || offset > buffer.length - count)
        throw new IndexOutOfBoundsException();
      reserve(count);
      out.write(buffer, offset, count);
    }
  }
}
