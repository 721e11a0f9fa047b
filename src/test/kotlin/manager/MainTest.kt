/*
 * Checks the encrypt command of main by capturing standard output and decrypting the printed value
 * back to the input.
 */
package manager

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import provider.UtilProvider

class MainTest {
    @Test
    fun encryptCommandPrintsAValueThatDecryptsBack() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            main(arrayOf("encrypt", "secret"))
        } finally {
            System.setOut(stdout)
        }
        assertEquals("secret", UtilProvider().getDecrypt(out.toString().trim()))
    }
}
