package manager

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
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
    val utilProvider = UtilProvider()
    if (args.size == 2 && args[0] == "encrypt") {
        println(utilProvider.getEncrypt(args[1]))
        return
    }

    val mapper = ObjectMapper().registerModule(KotlinModule())
    try {
        val config = mapper.convertValue(utilProvider.getYmlFileToMap(utilProvider.getReadFile(Constants.CONFIG_FILE)), ConfigVO::class.java)
        val mapping = mapper.readValue(utilProvider.getReadFile(Constants.MAPPING_FILE), MappingVO::class.java)
        ZeniusManager(config, mapping).executeManager()
    } catch (e: FileNotFoundException) {
        // getReadFile has already logged the error.
        exitProcess(1)
    }
}
