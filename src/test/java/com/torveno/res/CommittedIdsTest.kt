/*
 * Checks that the int ids in the app's and RecyclerView's R classes resolve to resources of the
 * same type and name in the resource table that Robolectric loads. Every nested class except
 * styleable is walked, and the number of ids checked is pinned at 330.
 */
package com.torveno.res

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommittedIdsTest {

    /** Every id of the committed R classes names its own resource in the packaged table. */
    @Test
    fun committedIdsResolveToTheirNamedResources() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (r in listOf(com.torveno.R::class.java, androidx.recyclerview.R::class.java)) {
            for (kind in r.declaredClasses.filter { it.simpleName != "styleable" }) {
                for (field in kind.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                    val id = field.getInt(null)
                    val where = "${kind.simpleName}/${field.name}"
                    assertEquals(where, kind.simpleName, res.getResourceTypeName(id))
                    // Resource names may contain dots, which R field names write as underscores,
                    // so style Theme.Rondonia matches field Theme_Rondonia.
                    assertEquals(where, field.name, res.getResourceEntryName(id).replace('.', '_'))
                    checked++
                }
            }
        }
        assertEquals(330, checked)
    }
}
