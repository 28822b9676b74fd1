/*
 * Searches every emergency contact stored in Realm as the user types, and opens the detail screen
 * for the contact tapped. Each edit reloads all contacts and keeps those that have a field
 * containing the trimmed text. It then refills the found list that the adapter reads. One Realm
 * instance, opened in onCreate, serves every search and is closed in onDestroy.
 */
package cn.rongcloud.rce.emergencyaddress.icetest

import adapter.EmployeeIceAdapter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import cn.rongcloud.rce.R
import io.realm.Realm
import model.ContactIce
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import utils.RealmUtil

/**
 * Finds people of the emergency directory kept in Realm whose name, work number or one of whose numbers holds the
 * typed text, and opens the one chosen.
 */
class SearchIceActivity : BaseActivity() {
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val found = ArrayList<ContactIce>()
    private lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_ice)
        realm = RealmUtil.getRealm()
        val adapter = EmployeeIceAdapter(found, {
            startActivity<EmployeeIceDetailActivity>(EmployeeIceDetailActivity.ID to it.id)
        })
        val list = findViewById<RecyclerView>(R.id.rv_search_ice)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<EditText>(R.id.et_search_ice).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val text = s.toString().trim()
                found.clear()
                // Blank or whitespace-only input leaves the list empty rather than matching
                // everyone, since every string contains the empty string.
                if (text.isNotEmpty()) {
                    found.addAll(realm.where(ContactIce::class.java).findAll().filter {
                        // Matches are case-sensitive substrings and null fields are skipped;
                        // typing 138 matches a contact whose phoneA is 13800001111.
                        listOf(it.name, it.workNum, it.telA, it.telB, it.phoneA, it.phoneB).any { v -> v != null && v.contains(text) }
                    })
                }
                adapter.notifyDataSetChanged()
            }
        })
        findViewById<android.view.View>(R.id.imgbtn_nav_back).onClick { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }
}
