/*
 * Lists previously opened databases, stored in Realm as Record objects, newest first, and lets the
 * user reopen, remove or clear them. A Realm instance is opened in onStart and closed in onStop.
 * The list is built from it in onStart each time, and the transactions use it in between. Tapping
 * a row hands its dbPath to MainActivity. The row's menu button first stores the row position,
 * then shows a popup whose remove action deletes the stored Record with that dbPath.
 */
package com.ralberia.sqliteprime.sections.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.ralberia.sqliteprime.R
import com.ralberia.sqliteprime.adapters.HistoryAdapter
import com.ralberia.sqliteprime.schema.Record
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_nav_drawer_right.*

class NavDrawerRightFragment : Fragment(), PopupMenu.OnMenuItemClickListener, HistoryAdapter.HistoryListener {

    companion object {

        private val TAG = "NavDrawerRightFragment"
    }

    // Assigned in onStart and closed in onStop; the non-null assertions on it assume calls happen
    // between those two callbacks.
    private var realm : Realm? = null

    private fun closeRealm() {

        realm?.close()
    }

    // Stateless, so one shared instance serves every clear; it deletes every Record in the Realm.
    private object ClearHistoryTransaction : Realm.Transaction {

        override fun execute(realm: Realm) {

            realm.where(Record::class.java)
                    .findAll()
                    .deleteAllFromRealm()
        }
    }

    private class RemoveHistoryTransaction constructor(private val record : Record?)
        : Realm.Transaction {

        /**
         * Records are matched by dbPath alone, so only the first stored Record with that path is
         * removed.
         */
        override fun execute(realm: Realm) {

            val recordDbPath = record?.dbPath

            val historyResult = realm.where(Record::class.java)
            // When no stored Record has that path, findFirst gives null and the safe call below
            // deletes nothing.
            val storedDbPath = historyResult.equalTo("dbPath", recordDbPath).findFirst() as Record?
            storedDbPath?.deleteFromRealm() // This is required to be able to delete a single record object.
        }
    }

    private fun removeFromHistory(record: Record?) {

        realm!!.executeTransaction(RemoveHistoryTransaction(record))
    }

    private var historyAdapter : HistoryAdapter? = null

    /**
     * This is used to store the history item
     * menu popup's anchor item position.
     */
    private var selectedPosition : Int? = null

    override fun onMenuItemClick(item: MenuItem): Boolean {

        return when(item.itemId) {
            R.id.action_remove_db_from_history -> {

                // selectedPosition was set by onItemMenuClick just before the popup was shown, so
                // it is non-null here.
                val historyRecord = historyAdapter?.getItem(selectedPosition!!) as Record?

                removeFromHistory(historyRecord)
                // Returning true tells PopupMenu the click was handled.
                true
            }
            else -> false
        }
    }

    override fun onItemMenuClick(view: View, itemPosition: Int) {

        // The popup callback only receives the MenuItem, so the row position must be saved before
        // showing it.
        selectedPosition = itemPosition
        showHistoryItemMenu(view)
    }

    private fun showHistoryItemMenu(view: View) {

        val context = this.context!!

        val historyItemPopupMenu = PopupMenu(context, view)

        val menuInflater = historyItemPopupMenu.menuInflater
        menuInflater.inflate(R.menu.db_history_recycler_item_popup_menu, historyItemPopupMenu.menu)

        historyItemPopupMenu.setOnMenuItemClickListener(this)
        historyItemPopupMenu.show()
    }

    private fun clearHistory() {

        // Runs off the calling thread, and both callbacks are null, so neither success nor failure
        // is reported.
        realm!!.executeTransactionAsync(ClearHistoryTransaction, null, null)
    }

    override fun onItemClick(history: Record?) {

        val mainActivity = this.activity as MainActivity

        // A null record makes this assertion throw.
        val databasePath = history!!.dbPath

        // Ask the MainActivity class to open this database.
        // Since a sqlite db as already been opened begore,
        // we don't want our app to ask the user to know if the option should be
        // saved to the database  again.
        mainActivity.openDatabaseWithFlag(databasePath, false)
    }

    private fun setupHistoryList() {

        // Descending openedTimestamp puts the most recently opened database at the top.
        val recentHistoryResults = realm!!.where(Record::class.java)
                .findAllSorted("openedTimestamp",
                        Sort.DESCENDING)

        // A new adapter is built on every onStart, because the previous query came from a Realm
        // closed in onStop.
        historyAdapter = HistoryAdapter(recentHistoryResults, this)
        recyclerView!!.adapter = historyAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_nav_drawer_right, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize the recyclerview.
        recyclerView!!.setHasFixedSize(true)

        // The layout manager is set once per view here, while the adapter is attached later in
        // onStart.
        val layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager

        // Setup the "Clear history" button behaviour.
        clearHistoryBtn.setOnClickListener {

            clearHistory()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // A fresh instance is taken on each start, to pair with the close in onStop.
        realm = Realm.getDefaultInstance()
        setupHistoryList()
    }

    override fun onStop() {
        super.onStop()

        closeRealm()
    }
}
