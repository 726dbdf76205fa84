// Stand-in for the Expo module runtime (not served here): where a function runs. MAIN is the main
// looper; DEFAULT is the calling thread.
package expo.modules.kotlin.functions

enum class Queues {
  DEFAULT,
  MAIN,
}
