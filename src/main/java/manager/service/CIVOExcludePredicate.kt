package manager.service

import java.util.function.Predicate
import vo.cmdb.CmdbCIVO

/**
 * CI의 ciId가 excludeCIIds에 포함되는지 판별하는 Predicate
 *
 * @param excludeCIIds 비교용 set
 */
internal class CIVOExcludePredicate<T> constructor(private val excludeCIIds: Set<Any?>?) :
    Predicate<CmdbCIVO> {

    override fun test(cmdbCIVO: CmdbCIVO): Boolean {
        // Returns true when ciId is in the set. A null excludeCIIds throws NullPointerException on
        // the first test.
        return excludeCIIds!!.contains(cmdbCIVO.ciId)
    }
}
