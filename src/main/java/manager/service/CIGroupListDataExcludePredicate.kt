package manager.service

import java.util.function.Predicate
import vo.cmdb.CmdbCIGroupListDataVO

/**
 * CIGroupListData의 ciId가 excludeCIIds에 포함되는지 판별하는 Predicate
 *
 * @param excludeCIIds 비교용 set
 */
internal class CIGroupListDataExcludePredicate<T> constructor(private val excludeCIIds: Set<Any?>?)
    : Predicate<CmdbCIGroupListDataVO> {

    override fun test(cmdbCIGroupListDataVO: CmdbCIGroupListDataVO): Boolean {
        // Returns true when ciId is in the set. Only ciId is compared. A null excludeCIIds throws
        // NullPointerException on the first test.
        return excludeCIIds!!.contains(cmdbCIGroupListDataVO.ciId)
    }
}
