/*
 * Tests that ShareOwnedImageOutput resolves and writes only an exact file URI for image.jpg, and
 * only inside a prepared workspace whose proof names a source that owns it and whose .lock a job
 * holds. It also tests that a failed write leaves no file behind. setUp builds that accepted
 * state, and each refusal test then breaks one condition and expects IOException with message
 * INVALID_IMAGE_WORKSPACE. The write tests cover a second write to the same file, the size limit,
 * and a writer's own exception.
 */
package expo.modules.imagemanipulator

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ShareOwnedImageOutputTest {
  @get:Rule val temp = TemporaryFolder()
  private lateinit var files: File
  private lateinit var owner: File
  private lateinit var workspace: File
  private lateinit var lock: RandomAccessFile
  /**
   * A random UUID string of 36 characters. The proof file must contain exactly this value.
   */
  private val sourceId = UUID.randomUUID().toString()

  /** A source that owns a prepared workspace, whose lock the owning job holds. */
  @Before
  fun setUp() {
    // Canonical, so a link in the temp folder's own path cannot make the real workspace look like
    // the linked one that refusesASymlinkedWorkspace expects to be refused.
    files = temp.newFolder("files").canonicalFile
    owner = File(files, "sources/$sourceId").apply { mkdirs() }
    listOf(".chat", ".image-workspace", ".host-owned").forEach { File(owner, it).createNewFile() }
    workspace = prepare(File(files, "image-workspaces/${UUID.randomUUID()}"))
    lock = RandomAccessFile(File(workspace, ".lock"), "rw")
    // Takes an exclusive lock over the whole file, held until release closes the file. Closing it
    // earlier, as one test does, also drops the lock.
    lock.channel.lock()
  }

  @After
  fun release() = lock.close()

  /**
   * Used both for the owned workspace and for one outside files. It writes the proof and an empty
   * .lock, but takes no lock itself.
   */
  private fun prepare(directory: File): File {
    directory.mkdirs()
    File(directory, ".prepared-image-v2").writeText(sourceId)
    File(directory, ".lock").createNewFile()
    return directory
  }

  /**
   * A getter, so each use builds the path fresh. The file does not exist until a write creates it.
   */
  private val image get() = File(workspace, "image.jpg")

  /**
   * Calls resolve rather than write, so refusal checks never create a file. By default it uses the
   * exact URI of image.jpg.
   */
  private fun assertRefused(uri: String = image.toURI().toString()) {
    val error = assertThrows(IOException::class.java) { ShareOwnedImageOutput.resolve(files, uri) }
    assertEquals("INVALID_IMAGE_WORKSPACE", error.message)
  }

  @Test
  fun writesOneFreshImageIntoAnOwnedWorkspace() {
    val uri = image.toURI().toString()
    val written = ShareOwnedImageOutput.write(files, uri) { it.write(byteArrayOf(1, 2, 3)) }
    assertEquals(image, written)
    assertArrayEquals(byteArrayOf(1, 2, 3), image.readBytes())
    // The same URI is refused on a second write because the image already exists. Only a fresh
    // file is written.
    assertThrows(IOException::class.java) { ShareOwnedImageOutput.write(files, uri) {} }
  }

  @Test
  fun refusesAnyUriButTheExactFilePath() {
    val path = image.path
    val name = workspace.name
    // Every URI names the same file, but with a query, a fragment, a host, another scheme, a "."
    // segment or a ".." segment. Each of these is refused, even though the last two would
    // normalize to the valid path.
    listOf(
            "file:$path?x=1",
            "file:$path#x",
            "file://host$path",
            "content:$path",
            "file:${workspace.parent}/./$name/image.jpg",
            "file:${workspace.parent}/../image-workspaces/$name/image.jpg",
        )
        .forEach { assertRefused(it) }
  }

  @Test
  fun refusesAWorkspaceWithoutProofOwnerOrLock() {
    val proof = File(workspace, ".prepared-image-v2")
    // First one character short, then 36 'z' characters of the right length. Both are refused
    // because the proof must equal the ID exactly.
    proof.writeText(sourceId.dropLast(1))
    assertRefused()
    proof.writeText("z".repeat(36))
    assertRefused()
    proof.writeText(sourceId)

    File(owner, ".host-owned").delete()
    assertRefused()
    File(files, "inbox").mkdirs()
    File(files, "inbox/$sourceId.json").createNewFile()
    assertEquals(image, ShareOwnedImageOutput.resolve(files, image.toURI().toString()))

    // Closing the file releases the job's lock, and a workspace that no one holds locked is
    // refused.
    lock.close()
    assertRefused()
  }

  @Test
  fun refusesASymlinkedWorkspace() {
    val elsewhere = prepare(temp.newFolder("elsewhere").canonicalFile)
    val link = File(files, "image-workspaces/${UUID.randomUUID()}")
    // The link sits where a workspace belongs and points at a prepared workspace whose lock is
    // held, yet it is still refused.
    Files.createSymbolicLink(link.toPath(), elsewhere.toPath())
    RandomAccessFile(File(elsewhere, ".lock"), "rw").use {
      it.channel.lock()
      assertRefused(File(link, "image.jpg").toURI().toString())
    }
  }

  @Test
  fun aWriteOverTheLimitForwardsNothingAndLeavesNoFile() {
    // Set in finally, so it records the file's length at the moment the over-limit write fails.
    var lengthAtFailure = -1L
    val error =
        assertThrows(IOException::class.java) {
          ShareOwnedImageOutput.write(files, image.toURI().toString()) { output ->
            output.write(7)
            try {
              // One byte already written plus MAX_BYTES more passes the limit. The expected length
              // of 1 shows none of this chunk reached the file before the failure, and the file is
              // then deleted.
              output.write(ByteArray(ShareOwnedImageOutput.MAX_BYTES.toInt()))
            } finally {
              lengthAtFailure = image.length()
            }
          }
        }
    assertEquals("IMAGE_WORKSPACE_LIMIT", error.message)
    assertEquals(1L, lengthAtFailure)
    assertFalse(image.exists())
  }

  @Test
  fun aWritersOwnFailureIsRethrownAndItsFileDeleted() {
    val failure = IllegalStateException("encoder failed")
    val thrown =
        assertThrows(IllegalStateException::class.java) {
          ShareOwnedImageOutput.write(files, image.toURI().toString()) {
            it.write(1)
            throw failure
          }
        }
    // The writer's own exception comes back as the same instance, not wrapped in IOException, and
    // the partial file is removed.
    assertSame(failure, thrown)
    assertFalse(image.exists())
  }
}
