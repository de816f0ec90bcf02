/*
 * Shows the user's sent and received parcels in one list, swapped by tab, with a checkbox that
 * includes hidden parcels and a confirm dialog that hides a single entry. onViewCreated sets up
 * the manager, adapter and listeners, then calls loadData, which fills both lists off the main
 * dispatcher and shows the one for the active tab. The fields parcelsSent, parcelsReceived and
 * activeView are shared by the tab listener, loadData and the hide dialog, and each uses
 * activeView to decide which list feeds the adapter.
 */
package pl.draterel.parcellogger.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.ParcelReportActivity
import pl.draterel.parcellogger.adapters.ReportsAdapter
import pl.draterel.parcellogger.dialogs.DialogListener
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.model.Parcel

class ParcelsFragment : BaseFragment(), ReportsAdapter.ReportListener, CompoundButton.OnCheckedChangeListener {

    private var rootView: View? = null
    private var parcelManager: ParcelManager? = null
    private var reportsAdapter: ReportsAdapter? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Index of the selected tab: 0 means sent, and loadData treats any other value as received.
     */
    private var activeView = 0

    /**
     * Replaced as a whole on every load and stays null until the first load assigns it.
     */
    private var parcelsSent: ArrayList<Parcel>? = null
    private var parcelsReceived: ArrayList<Parcel>? = null

    companion object {
        fun newInstance(): ParcelsFragment {
            return ParcelsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_reports, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context!!
        parcelManager = ParcelManager.getInstance(context)
        // Built before loadData has filled the lists, so it starts from whatever parcelsSent holds
        // and gets real data through refreshData.
        reportsAdapter = ReportsAdapter(parcelsSent, this)
        requireView().findViewById<ListView>(R.id.listViewReports).adapter = reportsAdapter

        // Position i indexes the list that refreshData last gave the adapter, which belongs to the
        // visible tab.
        requireView().findViewById<ListView>(R.id.listViewReports).setOnItemClickListener { _, _, i, _ ->
            showDetails(reportsAdapter!!.getItem(i))
        }

        sharedPreferences = activity?.getSharedPreferences("reports", Context.MODE_PRIVATE)
        // Falls back to false when the key is absent or no activity is attached.
        val showHidden = sharedPreferences?.getBoolean("showHidden", false) ?: false

        // Setting the state before attaching the listener keeps onCheckedChanged from writing the
        // preference and starting a second load during setup.
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHidden)?.isChecked = showHidden
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHidden).setOnCheckedChangeListener(this)

        loadData(IntObj(0))

        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    activeView = tab.position
                    // Positions other than 0 and 1 update activeView but leave the current list
                    // showing.
                    when (tab.position) {
                        0 -> {
                            reportsAdapter?.refreshData(parcelsSent)
                            setNoData(parcelsSent)
                        }

                        1 -> {
                            reportsAdapter?.refreshData(parcelsReceived)
                            setNoData(parcelsReceived)
                        }

                        else -> {}
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

        requireView().findViewById<Button>(R.id.buttonSync).setOnClickListener {
            sendToLBX(rootView)
        }

        val setting = SettingManager.loadFromSharedPreferences(activity)
        // Sync is offered only when an LBX address is configured.
        if (setting.ipLBX.isEmpty()) {
            val button = requireView().findViewById<Button>(R.id.buttonSync)
            button.visibility = View.GONE
        }
    }

    /**
     * Shows the loader, reads the checkbox, fetches both lists on Dispatchers.Default, then
     * refreshes the adapter for the active tab. If tryAgain.value was 0 and both lists are empty,
     * it becomes 1 and loads again. That second pass sees 1 and never retries, so one call runs at
     * most two loads.
     */
    private fun loadData(tryAgain: IntObj): Job = launch {
        showLoader(getString(R.string.loading))
        // Read before switching dispatchers so the background block does not touch views.
        val forceShowingHidden = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHidden)?.isChecked

        withContext(Dispatchers.Default) {
            parcelsSent = parcelManager?.getParcelsSent(
                forceShowingHidden == true
            )
            parcelsReceived = parcelManager?.getParcelsReceived(
                forceShowingHidden == true
            )
        }


        if (activeView == 0) {
            reportsAdapter?.refreshData(parcelsSent)
            setNoData(parcelsSent)
        } else {
            reportsAdapter?.refreshData(parcelsReceived)
            setNoData(parcelsReceived)
        }

        hideLoader()

        // Retry once when both lists came back empty
        if (tryAgain.value == 0) {
            if (parcelsSent.isNullOrEmpty() && parcelsReceived.isNullOrEmpty()) {
                // The same IntObj instance goes to the retry, so the incremented count is what
                // stops a third load.
                tryAgain.value++
                loadAgain(tryAgain)
            }
        }
    }

    private fun loadAgain(tryAgain: IntObj) {
        loadData(tryAgain)
    }

    fun setNoData(arrayList: ArrayList<Parcel>?) {
        // A null list counts as empty and shows the no-data text.
        if (arrayList.isNullOrEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.textViewNoData)?.visibility = View.GONE
        }
    }

    private fun showDetails(parcel: Parcel) {
        val intent = Intent(activity, ParcelReportActivity::class.java)
        // Only the id is passed, so the report screen must look the parcel up itself.
        intent.putExtra("parcelId", parcel.id)
        this.startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    override fun onParcelRemove(parcel: Parcel) {
        showDialogEnd(parcel)
    }

    private fun showDialogEnd(parcel: Parcel) {
        val dialog = MessageDialog(
            object : DialogListener {

                override fun onNegativeClick() {}
                override fun onNeutralClick() {}
                override fun onPositiveClick() {
                    // The parcel is hidden in the manager, then dropped from the in-memory list
                    // for the current tab instead of reloading both lists.
                    parcelManager!!.hideParcel(parcel)
                    // The tab shown picks the list that holds the parcel.
                    if (activeView == 0) {
                        parcelsSent!!.remove(parcel)
                        reportsAdapter!!.refreshData(parcelsSent)
                        setNoData(parcelsSent)
                    } else {
                        parcelsReceived!!.remove(parcel)
                        reportsAdapter!!.refreshData(parcelsReceived)
                        setNoData(parcelsReceived)
                    }
                }

                override fun onSelectedItem(index: Int) {
                }

            },
            getString(R.string.alert_hide_entry),
            getString(R.string.no),
            getString(R.string.yes)
        )

        dialog.show(requireActivity().supportFragmentManager, "Dialog")
    }

    /**
     * The new choice is saved first, then both lists are reloaded with a fresh retry counter so
     * they reflect it.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        sharedPreferences?.let {
            val editor = it.edit()
            editor.putBoolean("showHidden", isChecked)
            editor.apply()
        }
        loadData(IntObj(0))
    }

    /**
     * A mutable holder lets loadData raise the retry count in place, where the next call sees it.
     */
    data class IntObj(var value: Int)
}
