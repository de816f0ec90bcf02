/*
 * Random source that holds one Random per thread, created on each thread's first get.
 */
package unnamed

import java.util.Random

/**
 * Keeps one [Random] per thread.
 */
class RandomHolder : RandomSource() {

    val random = RandomThreadLocal()

    class RandomThreadLocal : ThreadLocal<Random>() {
        public override fun initialValue(): Random = Random()
    }
}
