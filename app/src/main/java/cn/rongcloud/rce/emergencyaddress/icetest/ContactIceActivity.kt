/*
 * Shows one level of an emergency contact tree from a local Realm database: the child departments
 * (parentId equal to currentId) and contacts (orgId equal to currentId), each list sorted by
 * "sort" in its own RecyclerView. onCreate reads the level id and breadcrumb trail from the
 * intent, wires the adapters, starts an incremental HTTP sync, then shows the rows already cached.
 * The sync asks for changes newer than the versions kept in the "IceVersion" preferences. It
 * applies inserts, updates and deletes in one Realm transaction on the UI thread, saves the new
 * versions and reloads both lists. Moving into a department, clicking a crumb or pressing back
 * starts this same activity with a new id and a longer or shorter crumb list, with no animation.
 */
package cn.rongcloud.rce.emergencyaddress.icetest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import model.ContactIce
import model.Department
import adapter.EmployeeIceAdapter
import adapter.OrganizationIceAdapter
import cn.rongcloud.rce.R
import cn.rongcloud.rce.emergencyaddress.utils.ActivityStack
import cn.rongcloud.rce.emergencyaddress.utils.IntentKeys
import cn.rongcloud.rce.emergencyaddress.utils.ToastUtils
import cn.rongcloud.rce.emergencyaddress.model.Model
import cn.rongcloud.rce.lib.CacheTask
import cn.rongcloud.rce.ui.widget.CrumbView
import cn.rongcloud.rce.ui.widget.CrumbView.CrumbNode
import cn.rongcloud.rce.ui.widget.CrumbView.OnPieceClickListener

import com.google.gson.Gson

import io.realm.Realm
import io.realm.Sort

import kotlin.properties.Delegates

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.ctx
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

import receivers.DataReceiver

import utils.RealmUtil
import utils.UrlConstant

import java.io.IOException
import java.util.concurrent.TimeUnit

class ContactIceActivity : BaseActivity(), DataReceiver.Listener {
    private var crumbView: CrumbView? = null
    /**
     * Trail from the root to the current level, as read from the intent; null when the activity
     * was opened without one. Each node id is a numeric string that is parsed back to the level
     * id.
     */
    private var crumbNodeList: ArrayList<CrumbNode>? = null
    var orgAdapter: OrganizationIceAdapter? = null
    var empAdapter: EmployeeIceAdapter? = null
    var tag = "ContactIceActivity"
    var userId = ""
    /**
     * These list instances are handed to the adapters in onCreate, so they are cleared and
     * refilled in place rather than replaced.
     */
    var orgs = ArrayList<Department>()
    var emps = ArrayList<ContactIce>()
    /**
     * The notNull delegate throws if this is read before onCreate assigns it, so later null checks
     * only run once it is set.
     */
    var realm: Realm by Delegates.notNull<Realm>()
    /**
     * -1 is the root level, matching the root crumb id "-1"; onCreate replaces it only with a
     * non-zero intent extra.
     */
    var currentId  = -1
    companion object {
        /**
         * Intent extra key for the level id that the new activity should show.
         */
        val idKey  = "ContactIceActivity:id"
    }


    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * Called from OkHttp's background thread, so the close is posted to the UI thread where the
     * Realm was opened; a null or already closed Realm is ignored.
     */
    private fun closeRealmOnUiThread(realm: Realm?) {
        runOnUiThread {
            if (realm != null && !realm.isClosed) {
                realm.close()
            }
        }
    }

    /**
     * With no trail only the root piece is shown; otherwise the first node becomes the root piece
     * and each later node is appended. For example [root "-1", A "5", B "9"] gives the root and
     * two pieces.
     */
    private fun renderCrumbs() {
        if (this.crumbNodeList == null) {
            this.crumbView!!.setRootPiece("应急通讯录", "-1")
        } else {
            var i = 0
            while (i < this.crumbNodeList!!.size) {
                val node = this.crumbNodeList!![i]
                if (i == 0) {
                    this.crumbView!!.setRootPiece(node.name, node.id)
                } else {
                    this.crumbView!!.addPiece(node.name, node.id)
                }
                ++i
            }
        }
    }

    /**
     * The token argument is the user id passed from onCreate. The sync uses its own Realm
     * instance, separate from the activity's field, and every path through the callbacks closes
     * it.
     */
    fun syncIceData(token: String, context: Context) {
        var maxOrgVersion = 0
        var maxConVersion = 0
        var deleteOrgVersion = 0
        var deleteConVersion = 0
        val sharedPreferences = context.getSharedPreferences("IceVersion", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit();
        var realm: Realm? = null
        realm = RealmUtil.getRealm()
        // A stored org version of 0 means no sync has finished yet, so the progress overlay is
        // shown and versions 0 ask for the full data set; otherwise both stored versions ask only
        // for newer changes.
        val url = when {
            sharedPreferences.getInt("orgmax", 0) == 0 -> {
                findViewById<FrameLayout>(R.id.ch_fl_progress).visibility = View.VISIBLE
                UrlConstant.baseUrl+"/ice/info/update?token=$token&orgVersion=0&contactVersion=0"
            }
            else -> UrlConstant.baseUrl+"/ice/info/update?token=$token&orgVersion=${sharedPreferences.getInt("orgmax", 0)}&contactVersion=${sharedPreferences.getInt("conmax", 0)}"
        }

        // A new client with 10 second connect and read timeouts is built for each sync.
        val debug_http_client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor())
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build()
        var request = Request.Builder().url(url).build()
        // enqueue runs the callbacks on an OkHttp background thread, so every view change and
        // Realm use below is posted through runOnUiThread.
        debug_http_client.newCall(request).enqueue(object : Callback {
            // On a network failure the stored versions stay unchanged, so the next sync asks again
            // from the same point; only the overlay is hidden and the Realm closed.
            override fun onFailure(call: Call, e: IOException) {

                Log.e(tag, "onFailure: ")
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<FrameLayout>(R.id.ch_fl_progress).visibility = View.GONE
                        if (!realm!!.isClosed) {
                            realm!!.close()
                        }
                    }
                })
            }
            override fun onResponse(call: Call, response: Response) {
                // isFinishing is checked before and after reading the body because the read can
                // block; once the activity is leaving, nothing is written or shown.
                if (isFinishing) {
                    closeRealmOnUiThread(realm)
                    return
                }
                // The whole body is read as a string and parsed by Gson into Model; code 0 marks
                // success.
                val result = response.body()!!.string()
                val returnEntity = Gson().fromJson(result, Model::class.java)
                if (isFinishing) {
                    closeRealmOnUiThread(realm)
                    return
                }
                if(returnEntity.code == 0) {
                    val data = returnEntity.data
                    val orgUpdate = data.orgInOrUpdateList
                    val orgDelete = data.orgDeleteList
                    val contactUpdate = data.contactInOrUpdateList
                    val contactDelete = data.contactDeleteList
                    // The last entry's version is taken as the highest of its list, which holds
                    // only when the server returns entries in ascending version order.
                    if(orgUpdate.size > 0) {
                        maxOrgVersion = orgUpdate[orgUpdate.size - 1].version
                    }
                    if(contactUpdate.size > 0) {
                        maxConVersion = contactUpdate[contactUpdate.size - 1].version
                    }
                    if (orgDelete.size > 0) {
                        // Deleted rows carry their version as is, so the higher of the last update
                        // and last delete version is stored. For example, last update version 12
                        // and last delete version 17 give 17.
                        deleteOrgVersion = orgDelete[orgDelete.size - 1].version
                    }
                    if (contactDelete.size > 0) {
                    deleteConVersion = contactDelete[contactDelete.size - 1].version
                    }

                    // A version key is written only when that side had changes, so an empty
                    // response keeps the old value.
                    if (orgUpdate.size > 0 || orgDelete.size > 0) {
                        when {
                            maxOrgVersion > deleteOrgVersion -> edit.putInt("orgmax", maxOrgVersion)
                            else -> edit.putInt("orgmax",deleteOrgVersion)
                        }
                    }
                    if (contactUpdate.size > 0 || contactDelete.size > 0) {
                        when {
                            maxConVersion > deleteConVersion -> edit.putInt("conmax", maxConVersion)
                            else -> edit.putInt("conmax",deleteConVersion)
                        }
                    }
                    // commit() writes synchronously, and the new versions are saved only after
                    // the Realm writes have run on the UI thread.
                    if (isFinishing) {
                        closeRealmOnUiThread(realm)
                        return
                    }
                    // The Realm writes and list reloads run on the UI thread, the thread that
                    // opened this Realm instance.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // 导入数据库，然后这个页面显示的都是查询数据库的结果
                            if (orgUpdate.size == 0 && contactUpdate.size == 0 && orgDelete.size == 0 && contactDelete.size == 0) {

                            } else {
                                // All four change sets are applied in one transaction. The same
                                // unmanaged Department and ContactIce objects are reused as
                                // holders, since copyToRealmOrUpdate copies their fields into a
                                // managed row, inserting or replacing by the class's primary key.
                                realm!!.beginTransaction()
                                val department = Department()
                                val contact =ContactIce()
                                 if(orgUpdate.size != 0) {
                                     for (i in orgUpdate.indices) {
                                         department.name = orgUpdate[i].name
                                         department.orgId = orgUpdate[i].orgId
                                         department.parentId = orgUpdate[i].parentId
                                         department.sort = orgUpdate[i].sort
                                         department.version = orgUpdate[i].version
                                         realm!!.copyToRealmOrUpdate(department)
                                     }
                                 }
                                if(contactUpdate.size != 0) {
                                    for (i in contactUpdate.indices) {
                                        contact.name = contactUpdate[i].name
                                        contact.orgId = contactUpdate[i].orgId
                                        contact.id = contactUpdate[i].id
                                        contact.sort = contactUpdate[i].sort
                                        contact.version = contactUpdate[i].version
                                        contact.workNum = contactUpdate[i].workNum
                                        contact.telA = contactUpdate[i].telA
                                        contact.telB = contactUpdate[i].telB
                                        contact.phoneA = contactUpdate[i].phoneA
                                        contact.phoneB = contactUpdate[i].phoneB
                                        contact.position = contactUpdate[i].position
                                        contact.remark = contactUpdate[i].remark
                                        realm!!.copyToRealmOrUpdate(contact)
                                    }
                                }
                                // Deletes are matched by orgId; an id with no local row gives an
                                // empty result and deletes nothing.
                                if(orgDelete.size != 0) {

                                for (i in orgDelete.indices) {
                                    realm!!.where(Department::class.java).equalTo("orgId", orgDelete[i].orgId).findAll().deleteAllFromRealm()
                                }
                                }
                                if(contactDelete.size != 0) {

                                    for (i in contactDelete.indices) {
                                        val con = realm!!.where(ContactIce::class.java).equalTo("id", contactDelete[i].id).findAll()
                                        con.deleteAllFromRealm()
                                    }
                                }
                                // The preference edits are committed only after the Realm
                                // transaction commits, so a write that throws earlier leaves the
                                // old versions in place.
                                realm!!.commitTransaction()
                                edit.commit()
                                // The same queries as refreshData, run on the sync Realm so the
                                // lists show the new rows at once.
                                val departments = realm!!.where(Department::class.java).equalTo("parentId", currentId).findAll()
                                val contacts = realm!!.where(ContactIce::class.java).equalTo("orgId", currentId).findAll()
                                val allOrg = departments.sort("sort", Sort.ASCENDING)
                                val allEmp = contacts.sort("sort", Sort.ASCENDING)
                                // The divider between the two lists shows only when both have
                                // rows.
                                if ((allEmp.size == 0) || (allOrg.size == 0)) {
                                    findViewById<View>(R.id.divider_2).visibility = View.GONE
                                } else {
                                    findViewById<View>(R.id.divider_2).visibility = View.VISIBLE
                                }
                                // copyFromRealm gives detached copies, so the adapters can still
                                // read them after this Realm is closed just below.
                                orgs.clear()
                                orgs.addAll(realm!!.copyFromRealm(allOrg))
                                orgAdapter!!.notifyDataSetChanged()
                                emps.clear()
                                emps.addAll(realm!!.copyFromRealm(allEmp))
                                empAdapter!!.notifyDataSetChanged()
                                // Closing here is followed by the runnable posted at the end of
                                // onResponse, whose isClosed check keeps it from closing twice.
                                if (!realm!!.isClosed) {
                                    realm!!.close()
                                }

                            }


                        }
                    })

                } else {
                    // On a non-zero code nothing is written and the stored versions stay, so the
                    // next sync asks for the same changes.
                    ToastUtils.showToast("更新数据失败",context)
                }
                // Runs on success and on error. It is posted after the data runnable, so the
                // overlay is hidden only after the lists are reloaded.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<FrameLayout>(R.id.ch_fl_progress).visibility = View.GONE
                        if (!realm!!.isClosed) {
                            realm!!.close()
                        }
                    }
                })

            }


        })

    }


    /**
     * A node with child departments or contacts opens a new level of this activity. Its crumb name
     * comes from the Department whose orgId equals nodeId, so that row must exist, or
     * nodeDepartments[0] throws. Otherwise a contact with that id opens its detail screen. The org
     * branch wins when both match.
     */
    fun openNode(nodeId: Int) {
        if (realm != null) {
            // The Anko context is used only to open the contact detail screen.
            val ankoContext = AnkoContext.create(ctx, this)


                val departments = realm.where(Department::class.java).equalTo("parentId", nodeId).findAll()
                val nodeDepartments = realm.where(Department::class.java).equalTo("orgId", nodeId).findAll()
                val employees = realm.where(ContactIce::class.java).equalTo("orgId", nodeId).findAll()
                val nodeEmployees = realm.where(ContactIce::class.java).equalTo("id",nodeId).findAll()
            if (departments.size > 0 || employees.size > 0) {
                val newCrumb = this.cloneCrumbNodeList()
                // The crumb id is the node id as a string, so later crumb clicks and back presses
                // can parse it back to a level id.
                newCrumb.add(CrumbNode(nodeDepartments[0].name, nodeId.toString()))
                val intent = Intent(this, ContactIceActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putExtra(ContactIceActivity.idKey, nodeId)
                intent.putParcelableArrayListExtra(IntentKeys.crumbData, newCrumb)
                startActivity(intent)
            }else if(nodeEmployees.size > 0) {
                ankoContext.startActivity<EmployeeIceDetailActivity>(EmployeeIceDetailActivity.ID to nodeId)
            }
        }
    }

    /**
     * Runs on the activity's own Realm against currentId and fills the adapters' lists with
     * detached, sort-ordered copies.
     */
    fun refreshData() {
        if (this.realm != null) {
            val departments = this.realm.where(Department::class.java).equalTo("parentId", currentId).findAll()
            val contacts = this.realm.where(ContactIce::class.java).equalTo("orgId",currentId).findAll()
            val allOrg = departments.sort("sort", Sort.ASCENDING)
            val allEmp = contacts.sort("sort", Sort.ASCENDING)
            if ((allEmp.size == 0 )|| (allOrg.size == 0)) {
                findViewById<View>(R.id.divider_2).visibility = View.GONE
            }
            this.orgs.clear()
            this.orgs.addAll(this.realm.copyFromRealm(allOrg))
            this.orgAdapter!!.notifyDataSetChanged()
            this.emps.clear()
            this.emps.addAll(this.realm.copyFromRealm(allEmp))
            this.empAdapter!!.notifyDataSetChanged()

        }
    }

    /**
     * New CrumbNode objects are built so that appending to or cutting the copy never changes
     * crumbNodeList; with no trail the copy holds only the root "-1".
     */
    internal fun cloneCrumbNodeList(): ArrayList<CrumbNode> {
        val clone = ArrayList<CrumbNode>()
        if (this.crumbNodeList == null) {
            clone.add(CrumbNode("应急通讯录", "-1"))
        } else {
            val iterator = this.crumbNodeList!!.iterator()

            while (iterator.hasNext()) {
                val node = iterator.next()
                clone.add(CrumbNode(node.name, node.id))
            }
        }

        return clone
    }

    /**
     * With no trail, or only the root left, back closes every activity in ActivityStack. Otherwise
     * the last node is dropped from crumbNodeList itself and the parent level opens; for example
     * [-1, 5, 9] becomes [-1, 5] and opens level 5.
     */
    override fun onBackPressed() {
        if (this.crumbNodeList != null) {
            if (this.crumbNodeList!!.size <= 1) {
                ActivityStack.getInstance().finishAll()
            } else {
                this.crumbNodeList!!.removeAt(this.crumbNodeList!!.size - 1)
                val id = this.crumbNodeList!![this.crumbNodeList!!.size - 1].id
                val intent = Intent(this, ContactIceActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putExtra(ContactIceActivity.idKey, id.toInt())
                intent.putParcelableArrayListExtra(IntentKeys.crumbData, this.crumbNodeList)
                this.startActivity(intent)
            }
        } else {
            ActivityStack.getInstance().finishAll()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registering here lets finishAll close this instance together with the other levels.
        ActivityStack.getInstance().addActivity(this)
        // Realm is initialised before any RealmUtil.getRealm call below.
        Realm.init(this)
        this.setContentView(R.layout.ch_activity_soscontent)
        this.intent.extras

        // The cached staff info's user id becomes the token of the sync request.
        val staffInfo = CacheTask.getInstance().getMyStaffInfo()
        userId = staffInfo.getUserId()

        this.crumbView  = this.findViewById<View>(R.id.crumb_view) as CrumbView
        crumbView!!.setOnPieceClickListener(object : OnPieceClickListener {
            override fun onPieceClick(tag: Any) {
                val id = tag as String
                val newCrumb = this@ContactIceActivity.cloneCrumbNodeList()
                var i = 0

                // 截断到被点击的节点；点击的是最后一个节点时不跳转
                while (i <= newCrumb.size - 1) {
                    // For example, with crumbs [-1, 5, 9], clicking "5" finds i = 1, removes index
                    // 2 and opens level 5 with [-1, 5]. Clicking "9" returns at once. An id with
                    // no match leaves the full list and still opens that id.
                    if (newCrumb[i].id == id) {
                        if (i == newCrumb.size - 1) {
                            return
                        }
                        while (i + 1 < newCrumb.size) {
                            newCrumb.removeAt(i + 1)
                        }
                        break
                    }

                    ++i
                }

                val intent = Intent(this@ContactIceActivity, ContactIceActivity::class.java)
                intent.putExtra(ContactIceActivity.idKey, id.toInt())
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putParcelableArrayListExtra(IntentKeys.crumbData, newCrumb)
                this@ContactIceActivity.startActivity(intent)

            }
        })
        super.onCreate(savedInstanceState)


        // An extra of 0 counts as absent, so the root id -1 is kept.
        if (this.intent.getIntExtra(idKey,0)!=0) {
            currentId = this.intent.getIntExtra(idKey,0)
        }
        this.crumbNodeList = this.intent.getParcelableArrayListExtra(IntentKeys.crumbData)
        realm = RealmUtil.getRealm()
        this.findViewById<RecyclerView>(R.id.orgRvice).setLayoutManager(LinearLayoutManager(this))
        this.findViewById<RecyclerView>(R.id.empRvice).setLayoutManager(LinearLayoutManager(this))
        // A contact row opens its detail screen by contact id, while a department row goes through
        // openNode, which checks for children first.
        empAdapter = EmployeeIceAdapter(emps, {
            // 跳到联系人详情
            startActivity<EmployeeIceDetailActivity>(EmployeeIceDetailActivity.ID to it.id)
        } )
        orgAdapter = OrganizationIceAdapter(orgs, {
            this.openNode(it.orgId)})
        // The toolbar back button closes every level at once, unlike the system back key, which
        // steps up one level.
        this.findViewById<ImageButton>(R.id.imgbtn_nav_back).onClick {
            ActivityStack.getInstance().finishAll()
        }
        this.findViewById<ImageButton>(R.id.imgbtn_nav_option).onClick {
            startActivity<SearchIceActivity>()
        }
        this.findViewById<RecyclerView>(R.id.orgRvice).setAdapter(orgAdapter)
        this.findViewById<RecyclerView>(R.id.empRvice).setAdapter(empAdapter)

        // The sync runs asynchronously. refreshData() below shows the rows already cached, and the
        // sync callback reloads both lists when new data arrives.
        syncIceData(userId, this);

        // The cached rows and the crumbs are shown at once, before the sync callback can replace
        // the lists.
        this.orgAdapter!!.notifyDataSetChanged()
        this.refreshData()
        this.renderCrumbs()
    }

    /**
     * Only the activity's own Realm is closed here; the sync Realm is closed by its callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.realm != null && !this.realm.isClosed) {
            this.realm.close()
        }

    }

    /**
     * Runs when an intent reaches this existing instance. Unlike onCreate, a missing extra gives
     * level 0 here rather than keeping -1.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.currentId = intent.getIntExtra(ContactIceActivity.idKey,0)
        this.crumbNodeList = intent.getParcelableArrayListExtra(IntentKeys.crumbData)
        this.refreshData()
        this.renderCrumbs()
    }

    override fun onResume() {
        super.onResume()

    }
}
