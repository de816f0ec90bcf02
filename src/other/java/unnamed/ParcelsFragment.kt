/*
 * Shows sent and received parcels in one list, with tabs to switch between them, a checkbox for
 * including hidden parcels and a sync button. onViewCreated gets the repository, builds the
 * adapter and wires up the listeners. It then calls loadData, which queries both lists off the
 * main thread. loadData puts the list matching selectedTab into the adapter and shows or hides the
 * no-data text. The checkbox saves its state to preferences and reloads both lists, while a tab
 * switch only swaps the cached list.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.draterel.parcellogger.activities.ParcelReportActivity
import pl.draterel.parcellogger.manager.SettingManager

class ParcelsFragment : BaseFragment(), ParcelAdapter.OptionsListener, CompoundButton.OnCheckedChangeListener {

    var viewModel: ParcelRepository? = null
    /**
     * Both lists are replaced together on each load; each stays null until the first load
     * finishes, or if the repository returns null.
     */
    var sentParcels: ArrayList<Parcel2>? = null
    var receivedParcels: ArrayList<Parcel2>? = null
    var adapter: ParcelAdapter? = null
    var rootView: View? = null
    var preferences: SharedPreferences? = null
    /**
     * Tab position, 0 for sent and 1 for received; loadData reads it to decide which list to show
     * after a reload.
     */
    var selectedTab: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_reports, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ParcelRepository.getInstance(context!!)

        // sentParcels is normally still null here, so the list starts empty until loadData fills
        // the adapter.
        adapter = ParcelAdapter(sentParcels, this)
        val listView = requireView().findViewById<ListView>(R.id.listViewReports)
        listView.adapter = adapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position refers to the adapter's current list, so the parcel that opens
                // depends on which tab is selected.
                val parcel = adapter!!.getItem(position)

                val intent = Intent(activity, ParcelReportActivity::class.java)
                intent.putExtra("parcelId", parcel.id)
                startActivity(intent)

                activity?.overridePendingTransition(R.anim.main_to_left, R.anim.right_to_main)
            }
        }
        preferences = activity?.getSharedPreferences("reports", Context.MODE_PRIVATE)
        // Falls back to false when there is no activity, no preferences or no saved value.
        var showHidden = preferences?.getBoolean("showHidden", false)?:false

        var checkbox = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHidden)
        // The saved state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and start a second load.
        checkbox?.isChecked = showHidden
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHidden).setOnCheckedChangeListener(this)
        loadData(IntObj(0))
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab.position
                // Positions other than 0 and 1 change selectedTab but leave the list as it is.
                if (tab.position == 0) {
                    if (adapter != null) {
                        adapter!!.parcels = sentParcels
                        adapter!!.notifyDataSetChanged()
                    }
                    updateNoDataView(sentParcels)
                } else if (tab.position == 1) {
                    if (adapter != null) {
                        adapter!!.parcels = receivedParcels
                        adapter!!.notifyDataSetChanged()
                    }
                    updateNoDataView(receivedParcels)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        val button = requireView().findViewById<Button>(R.id.buttonSync)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendToLBX(rootView)
            }
        })
        var setting = SettingManager.load(activity)
        // The sync button is shown only when a server address is set.
        if (setting.ipLBX.isEmpty()) button.visibility = View.GONE
    }

    private fun updateNoDataView(parcels: ArrayList<Parcel2>?) {
        var textViewNoData = view?.findViewById<TextView>(R.id.textViewNoData)
        // A null list and an empty list both count as no data.
        if (parcels == null || parcels.isEmpty()) {
            textViewNoData?.visibility = View.VISIBLE
        } else {
            textViewNoData?.visibility = View.GONE
        }
    }

    /**
     * Reloads both lists and refreshes the shown one. k is a counter shared by the retry, and the
     * returned Job lets a caller wait for or cancel the load.
     */
    fun loadData(k: IntObj): Job {
        return launch {
            showProgress(getString(R.string.loading))

            val checkBoxShowHidden = view?.findViewById<AppCompatCheckBox>(R.id.checkboxHidden)
            // Null if the view is already gone; it is passed to the repository unchanged.
            val showHidden = checkBoxShowHidden?.isChecked
            // Both queries run on the Default dispatcher, and the adapter is updated after control
            // returns to the launching context.
            withContext(Dispatchers.Default) {
                sentParcels = viewModel?.getSentParcels(showHidden)
                receivedParcels = viewModel?.getRecivedParcels(showHidden)
            }

            // Any tab other than 0 shows the received list.
            if (selectedTab == 0) {
                if (adapter != null) {
                    adapter!!.parcels = sentParcels
                    adapter!!.notifyDataSetChanged()
                }
                updateNoDataView(sentParcels)
            } else {
                if (adapter != null) {
                    adapter!!.parcels = receivedParcels
                    adapter!!.notifyDataSetChanged()
                }
                updateNoDataView(receivedParcels)
            }

            dismissProgress()

            // Retry once when both lists came back empty
            if (k.value == 0) {
                if (sentParcels.isNullOrEmpty() && receivedParcels.isNullOrEmpty()) {
                    // The shared object is incremented before the nested call. For example, the
                    // first call sees 0, sets it to 1 and reloads; the nested call sees 1 and
                    // stops even if both lists are still empty.
                    k.value += 1
                    loadData(k)
                }
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (preferences != null) {
            val editor = preferences!!.edit()
            editor.putBoolean("showHidden", isChecked)
            editor.apply()
        }
        // Each toggle starts a new load with a fresh counter, so it may retry once again.
        loadData(IntObj(0))
    }

    /**
     * Opens a confirmation dialog that holds a ParcelDeleteAction bound to this fragment and the
     * chosen parcel.
     */
    override fun showParcelOptions(parcel: Parcel2) {
        val bottomSheet = ConfirmDialogFragment(
            ParcelDeleteAction(
                this,
                parcel
            ),
            getString(R.string.title_parcel),
            getString(R.string.are_you_sure_delete),
            getString(R.string.title_hide)
        )
        bottomSheet.show(activity!!.supportFragmentManager, "Dialog")
    }

    /**
     * A mutable wrapper, so each nested loadData call sees the same counter value.
     */
    data class IntObj(var value: Int)
}
