package manager

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import constants.Constants
import java.io.FileNotFoundException
import kotlin.system.exitProcess
import provider.UtilProvider
import vo.config.ConfigVO
import vo.mapping.MappingVO

/**
 * Runs the synchronization with the files of the working directory, or with `encrypt <text>`
 * prints the encrypted form of a value for configuration.yml.
 */
fun main(args: Array<String>) {
    if (args.size == 2 && args[0] == "encrypt") {
        println(UtilProvider().getEncrypt(args[1]))
        return
    }

    try {
        ZeniusManager(readConfig(), readMapping()).executeManager()
    } catch (e: FileNotFoundException) {
        // getReadFile has already logged the error.
        exitProcess(1)
    }
}

private val mapper = jacksonObjectMapper()

fun readConfig(): ConfigVO {
    val utilProvider = UtilProvider()
    return mapper.convertValue(utilProvider.getYmlFileToMap(utilProvider.getReadFile(Constants.CONFIG_FILE)), ConfigVO::class.java)
}

fun readMapping(): MappingVO = mapper.readValue(UtilProvider().getReadFile(Constants.MAPPING_FILE), MappingVO::class.java)
