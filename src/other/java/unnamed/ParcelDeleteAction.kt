/*
 * Handles the confirm dialog for deleting one parcel. Confirming removes the row from the
 * database, then removes it from the list shown on the current tab, and refreshes the adapter and
 * the empty view. All other choices do nothing.
 */
package unnamed

class ParcelDeleteAction(private val owner: ParcelsFragment, private val parcel: Parcel2) : ChoiceListener {

    override fun onConfirm() {
        // Every owner field is force-unwrapped, so this throws if the view model, the current list
        // or the adapter is null.
        owner.viewModel!!.parcelDatabase.parcelDao().deleteParcel(parcel.id)
        // Tab 0 shows sent parcels, and any other index is treated as received.
        if (owner.selectedTab == 0) {
            owner.sentParcels!!.remove(parcel)
            owner.adapter!!.items = owner.sentParcels
            owner.adapter!!.notifyDataSetChanged()
            owner.updateNoDataView(owner.sentParcels!!)
        } else {
            owner.receivedParcels!!.remove(parcel)
            owner.adapter!!.items = owner.receivedParcels
            owner.adapter!!.notifyDataSetChanged()
            owner.updateNoDataView(owner.receivedParcels!!)
        }
    }

    override fun onCancel() {
        // no need to do anything
    }

    override fun onDismiss() {
        // no need to do anything
    }

    override fun onSelect(selectedIndex: Int) {
        // no need to do anything
    }

}
