package unnamed

/**
 * Singleton yj0 whose a() returns System.nanoTime, suited to measuring elapsed time.
 */
object NanoClock : yj0() {
    override fun a(): Long = System.nanoTime()
}
