/*
 * Shows download rows and native ad rows together in one RecyclerView. A row whose parentId starts
 * with "ads_" gets view type 1004 and an AdmobNativeAdViewHolder. Every other row gets type 1000
 * and a DownloadViewHolder wired to the click listener. submitItems replaces the whole list and
 * always refreshes every row.
 */
package com.dravemex.book2.screen.downloader

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.ads.AdmobNativeAdViewHolder
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.DownloadItem

internal class DownloadAdapter(
    glideRequests: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter keeps its own copy of the rows; submitItems clears it and refills it rather than
     * keeping the caller's list.
     */
    private val items = ArrayList<DownloadItem>()

    fun submitItems(items: List<DownloadItem>?) {
        this.items.clear()
        if (items.isNullOrEmpty()) {
            notifyDataSetChanged()
            return
        }
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // 1004: native ad, 1000: download item
    override fun getItemViewType(position: Int): Int {
        // The view type comes only from the parentId prefix: "ads_2" gives 1004 and the ad holder,
        // while a book id gives 1000.
        return when(items[position].parentId.startsWith(prefix = "ads_")) {
            true -> 1004
            else -> 1000
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is DownloadViewHolder -> holder.bind(items[position])
            is AdmobNativeAdViewHolder -> bindAdViewHolder(holder, position)
        }
    }


    private fun bindAdViewHolder(holder: AdmobNativeAdViewHolder, position: Int) {
        // An ad is polled each time an ad row is bound; when NativeAdManager has no instance, bind
        // receives null.
        val ad = NativeAdManager.getInstance()?.pollNativeAd()
        holder.bind(ad)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == 1004) AdmobNativeAdViewHolder.create(
            parent, R.layout.view_holder_native_ad_native_banner)
        else DownloadViewHolder.createViewHolder(parent, onItemClickListener)
    }

}
