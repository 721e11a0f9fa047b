package manager.service

import java.util.function.Predicate
import vo.cmdb.CmdbCIDataVO

/**
 * CIData의 ciId가 excludeCIIds에 포함되는지 판별하는 Predicate
 *
 * @param excludeCIIds 비교용 set
 */
internal class CIDataExcludePredicate<T> constructor(private val excludeCIIds: Set<Any?>?) :
    Predicate<CmdbCIDataVO> {

    override fun test(cmdbCIDataVO: CmdbCIDataVO): Boolean {
        // Returns true when ciId is in the set. A null excludeCIIds throws NullPointerException on
        // the first test.
        return excludeCIIds!!.contains(cmdbCIDataVO.ciId)
    }
}
