/*
 * Sends a search query out to registered data managers, each of which matches its own content and
 * writes the results into the search database. The constructor registers a preview channel
 * manager. query hands the same term list to every manager in registration order. Managers reach
 * the database through the shared insertToDatabase helper, which needs a context.
 */
package tv.solvinia.mytvonline.search

import android.content.Context
import tv.solvinia.mytvonline.common.util.Clog

class SearchableManager(private var context: Context){
    private val list: MutableList<SearchableDataManager> by lazy { mutableListOf<SearchableDataManager>() }

    private fun addManager(manager: SearchableDataManager){
        // The check compares by identity, so the same instance is not registered twice; the return
        // inside the inline lambda exits addManager itself.
        list.forEach { if (it === manager) return }
        list.add(manager)
    }

    companion object {
        var TAG = "SearchableManager"
            private set

        fun insertToDatabase(datas: List<SearchableEntity>, context: Context) {
            Clog.d(TAG,"insertToDatabase >> ${datas.size}")
            SearchableDatabase.getInstance(context).dao.insertAll(datas)
        }
    }

    init {
        addManager(SearchablePreviewChannel(context))
    }


    abstract class SearchableDataManager(private var context: Context?) {
        abstract fun queryAndInsert(rawQueryStringArray: List<String>)
        protected val datas: MutableList<SearchableEntity> by lazy { mutableListOf<SearchableEntity>() }
        protected fun insertDatas(datas: List<SearchableEntity>) {
            // Without a context the batch is dropped and only an error is logged.
            context?.let {
                insertToDatabase(datas, it)
            } ?: Clog.e(TAG, "context is null!! ")
        }
    }

    fun query(rawQueryStringArray: List<String>) {
        list.forEach { it.queryAndInsert(rawQueryStringArray) }
    }
}
