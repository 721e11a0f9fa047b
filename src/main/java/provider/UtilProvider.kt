package provider

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

import constants.Constants

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// NOTE Util
// 자주 사용하는 Util 라이브러리를 저장하는 모듈입니다.
// printStackTrace()를 String으로 반환,
// UUID 생성
// getReadFile, ymlFileToMap- config yml 파일을 Map 데이터로 반환 string to encryptor
open class UtilProvider {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    // UUID 생성하는 함수
    fun getUUID(): String {
        // Produces 32 hexadecimal characters with the dashes removed.
        return UUID.randomUUID().toString().replace("-","")
    }

    // Stacktrace 메세지를 String으로 반환해주는 메서드
    fun printStackTraceToString(throwable: Throwable): String? {
        val sb = StringBuffer()
        try {
            sb.append(throwable.toString())
            sb.append("\n")
            for (element in throwable.stackTrace) {
                sb.append("\tat ")
                sb.append(element.toString())
                sb.append("\n")
            }
        } catch (e: Exception) {
            // Falls back to the throwable's text alone if building the trace fails.
            return throwable.toString()
        }
        return sb.toString()
    }

    // config.yml 파일 읽기
    fun getReadFile(fileName: String): File {
        logger.debug("Read [$fileName] file")

        val file = File(fileName)

        if (!file.exists()) {
            logger.error(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
            throw FileNotFoundException(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
        }

        return file
    }

    // yml 파일을 map으로 변환
    fun getYmlFileToMap(configFile: File): LinkedHashMap<String, Any> {
        logger.debug("Converter [${configFile.name}] file to Map")

        val ymlMapper = ObjectMapper(YAMLFactory())
        ymlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)

        // The anonymous TypeReference keeps the generic type, so top-level keys come back in file
        // order.
        return ymlMapper.readValue(configFile, object : TypeReference<LinkedHashMap<String, Any>>() {})
    }

    // 문자열 복호화
    fun getDecrypt(encryptStr: String): String {
        // This uses the same algorithm and password as getEncrypt, so getEncrypt output decrypts
        // here.
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
        encryptor.setPassword(Constants.Encryptor.KEY.value)
        return encryptor.decrypt(encryptStr)
    }

    // 문자열 암호화
    fun getEncrypt(str: String): String {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
        encryptor.setPassword(Constants.Encryptor.KEY.value)
        return encryptor.encrypt(str)
    }

    // "A-B-번호" 형식에서 마지막 번호를 자릿수를 유지한 채 1 증가시켜 반환
    fun getRenewalCINo(ciNo: String): String {
        var newCINo = ""

        if (ciNo.isNotEmpty()) {
            val sequenceSplit = ciNo.split("-")
            // The width is preserved, so "AB-CD-0009" becomes "AB-CD-0010", but "AB-CD-99" grows
            // to "AB-CD-100". Input with fewer than three parts or a non-numeric third part
            // throws.
            val sequenceNumber = (sequenceSplit[2].toLong() + 1L).toString().padStart(sequenceSplit[2].length, '0')
            newCINo = "${sequenceSplit[0]}-${sequenceSplit[1]}-$sequenceNumber"
        }

        return newCINo
    }
}

// data class의 toString을 속성마다 한 줄로 보기 좋게 변환
fun ppDataClass(data: Any): String {
    return data.toString().replaceFirst("(", "(\n    ").replace(", ", ",\n    ").removeSuffix(")") + "\n)"
}
