/*
 * Shows one emergency contact's details, looked up in a Realm database by an integer id passed in
 * the launching Intent, and lets the user dial or text its numbers. onCreate opens the Realm held
 * in the realm field, onResume runs initView each time the screen comes back to the foreground so
 * the rows match the stored record, and onDestroy closes the Realm. Every query here therefore
 * relies on onCreate having run first. initView fills the rows, hides empty ones with their
 * dividers and attaches click handlers: mobile rows open a bottom menu offering dial or SMS,
 * landline rows dial directly. call, msg and msg1 re-query the record on their own.
 */
package cn.rongcloud.rce.emergencyaddress.icetest

import model.ContactIce
import model.Department
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import cn.rongcloud.rce.R
import cn.rongcloud.rce.ui.widget.BottomMenuDialog_Phone
import io.realm.Realm
import kotlinx.android.synthetic.main.ch_rce_activity_user_detail.*
import org.jetbrains.anko.onClick
import kotlin.properties.Delegates
import utils.RealmUtil

class EmployeeIceDetailActivity : BaseActivity() {
    /**
     * Tracks only the most recently created bottom menu; each mobile tap dismisses any menu still
     * showing before replacing this reference.
     */
    private var menuDialog: BottomMenuDialog_Phone? = null
    /**
     * Assigned in onCreate and closed in onDestroy; Delegates.notNull makes any read before
     * assignment throw IllegalStateException.
     */
    var realm: Realm by Delegates.notNull()


    companion object {
        // Intent extra key for the contact's integer id; when the extra is absent, every lookup
        // below queries id 0.
        val ID = "EmployeeIceDetailActivity:id"

    }


    /**
     * Both mobile rows get the same menu. The confirm button opens the dialer with a tel: URI, and
     * the middle button opens an smsto: URI with ACTION_VIEW. Each URI is built from the row's
     * detail text at tap time, not from the database.
     */
    private fun initCellPhoneAction() {
        liv_cellphone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A tap on a row whose detail is null or empty does nothing.
                if (!TextUtils.isEmpty(liv_cellphone.detail)) {
                    if (menuDialog != null && menuDialog!!.isShowing)
                        menuDialog!!.dismiss()

                    menuDialog = BottomMenuDialog_Phone(this@EmployeeIceDetailActivity)
                    menuDialog!!.setConfirmListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (menuDialog != null && menuDialog!!.isShowing)
                                menuDialog!!.dismiss()
                            val im = Intent(Intent.ACTION_DIAL)
                            im.data = Uri.parse("tel:" + liv_cellphone.detail)
                            startActivity(im)
                        }
                    })
                    menuDialog!!.setMiddleListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (menuDialog != null && menuDialog!!.isShowing)
                                menuDialog!!.dismiss()
                            val im = Intent(Intent.ACTION_VIEW)
                            im.data = Uri.parse("smsto:" + liv_cellphone.detail)
                            startActivity(im)
                        }
                    })
                    menuDialog!!.show()
                }
            }
        })

        liv_cellphone1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!TextUtils.isEmpty(liv_cellphone1.detail)) {
                    if (menuDialog != null && menuDialog!!.isShowing)
                        menuDialog!!.dismiss()

                    menuDialog = BottomMenuDialog_Phone(this@EmployeeIceDetailActivity)
                    menuDialog!!.setConfirmListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (menuDialog != null && menuDialog!!.isShowing)
                                menuDialog!!.dismiss()
                            val im = Intent(Intent.ACTION_DIAL)
                            im.data = Uri.parse("tel:" + liv_cellphone1.detail)
                            startActivity(im)
                        }
                    })
                    menuDialog!!.setMiddleListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (menuDialog != null && menuDialog!!.isShowing)
                                menuDialog!!.dismiss()
                            val im = Intent(Intent.ACTION_VIEW)
                            im.data = Uri.parse("smsto:" + liv_cellphone1.detail)
                            startActivity(im)
                        }
                    })
                    menuDialog!!.show()
                }
            }
        })
    }

    /**
     * Chooses a number by the tapped view's tag. "mobile", "mobile2" and "telephone" map to their
     * getters, and any other tag falls through to the second telephone. For example, a view tagged
     * "telephone" dials "tel:" followed by getTelephone().
     */
    fun call(v: View) {
        val emId = intent.getIntExtra(ID, 0)
        // Queries Realm again rather than reading the rows, so the number comes from the stored
        // record and the first match is used.
        val result = realm.where(ContactIce::class.java).equalTo("id", emId).findAll()
        var phoneNum: String? = null
        if (v.tag.toString() == "mobile") {

            phoneNum = result[0].getMobile()!!

        } else if (v.tag.toString() == "mobile2") {

            phoneNum = result[0].getMobile2()!!

        } else if (v.tag.toString() == "telephone") {

            phoneNum = result[0].getTelephone()!!

        } else {

            phoneNum = result[0].getTelephone2()!!

        }


        val intentPhone = Intent(Intent.ACTION_DIAL)
        intentPhone.data = Uri.parse("tel:" + phoneNum)
        startActivity(intentPhone)

    }

    fun initView() {
        val emId = intent.getIntExtra(ID, 0)
        // Queried on every resume, so edits to the stored record show up when the user returns to
        // this screen.
        val result = realm.where(ContactIce::class.java).equalTo("id", emId).findAll()
        tv_show_name.text = result[0].getName()
        liv_phone.detail = result[0].getTelephone()
        liv_phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val im = Intent(Intent.ACTION_DIAL)
                im.data = Uri.parse("tel:" + liv_phone.detail)
                startActivity(im)
            }
        })

        liv_phone1.detail = result[0].getTelephone2()
        liv_phone1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val im = Intent(Intent.ACTION_DIAL)
                im.data = Uri.parse("tel:" + liv_phone1.detail)
                startActivity(im)
            }
        })

        liv_cellphone.detail = result[0].getMobile()
        liv_cellphone1.detail = result[0].getMobile2()
        // A row and its divider stay visible only when the value is neither null nor the empty
        // string. The same rule repeats below for the second mobile, both telephones and the post.
        if ("" == result[0].getMobile() || null == result[0].getMobile()) {
            liv_cellphone.visibility = View.GONE
            view_divider_phone.visibility = View.GONE
        } else {
            liv_cellphone.visibility = View.VISIBLE
            view_divider_phone.visibility = View.VISIBLE
        }

        if ("" == result[0].getMobile2() || null == result[0].getMobile2()) {
            liv_cellphone1.visibility = View.GONE
            view_divider_phone1.visibility = View.GONE
        } else {
            liv_cellphone1.visibility = View.VISIBLE
            view_divider_phone1.visibility = View.VISIBLE
        }
        if ("" == result[0].getTelephone() || null == result[0].getTelephone()) {
            liv_phone.visibility = View.GONE
            view_divider_tel.visibility = View.GONE
        } else {
            liv_phone.visibility = View.VISIBLE
            view_divider_tel.visibility = View.VISIBLE
        }
        if ("" == result[0].getTelephone2() || null == result[0].getTelephone2()) {
            liv_phone1.visibility = View.GONE
            view_divider_tel1.visibility = View.GONE
        } else {
            liv_phone1.visibility = View.VISIBLE
            view_divider_tel1.visibility = View.VISIBLE
        }
        if ("" == result[0].getPost() || null == result[0].getPost()) {
            liv_post.visibility = View.GONE
            view_divider_post.visibility = View.GONE
        } else {
            liv_post.visibility = View.VISIBLE
            view_divider_post.visibility = View.VISIBLE
        }
        // The post text is set after the visibility checks; the order has no effect because
        // visibility depends only on the record.
        liv_post.detail = result[0].getPost()

        // The department is found through the contact's orgId, and only the first matching
        // Department is used. copyFromRealm returns a detached object that can still be read after
        // the Realm closes.
        val departmentMode = realm.copyFromRealm(realm.where(Department::class.java).equalTo("orgId", result[0].getOrgId()).findAll().first())
        liv_department.detail = departmentMode.getDepartmentName()

        // Runs last, after the rows are filled, so the empty-detail checks see the current values.
        // Since initView runs on every resume, these listeners replace the ones set before.
        initCellPhoneAction()
    }

    //短信
    fun msg(v: View) {
        val emId = intent.getIntExtra(ID, 0)
        val result = realm.where(ContactIce::class.java).equalTo("id", emId).findAll()
        // Uses ACTION_SENDTO with the stored first mobile. The menu's SMS option uses ACTION_VIEW
        // with the row text instead.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + result[0].getMobile())))
    }

    //短信
    fun msg1(v: View) {
        val emId = intent.getIntExtra(ID, 0)
        val result = realm.where(ContactIce::class.java).equalTo("id", emId).findAll()
        // Same as msg but uses the second mobile number.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + result[0].getMobile2())))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ch_rce_activity_user_detail)
        // This must be set before onResume triggers initView, which queries realm straight away.
        realm = RealmUtil.getRealm()

        imgbtn_nav_back.onClick { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in onCreate; any query made after this point would fail.
        realm.close()
    }

    override fun onResume() {
        super.onResume()
        initView()
    }
}
