package com.velbedor.lens.world.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velbedor.lens.world.R
import com.velbedor.lens.world.bean.QBChoosePicture

/**
 * Gallery thumbnails; a tap on iv_choose_pic is reported to the item-child listener and the chosen
 * picture shows a mark. type is the effect the picker was opened for.
 */
class QBChoosePictureAdapter(private val mContext: Context, list: MutableList<QBChoosePicture>, val type: Int) :
    BaseQuickAdapter<QBChoosePicture, BaseViewHolder>(R.layout.item_choose_picture, list) {

    private val chosen = mutableSetOf<Int>()

    init {
        addChildClickViewIds(R.id.iv_choose_pic)
    }

    override fun convert(holder: BaseViewHolder, item: QBChoosePicture) {
        Glide.with(mContext).load(item.url).into(holder.getView<ImageView>(R.id.iv_choose_pic))
        holder.setGone(R.id.iv_choose_mark, !chosen.contains(holder.layoutPosition))
    }

    fun setChooseOnePicture(position: Int, choose: Boolean) {
        if (choose) chosen.add(position) else chosen.remove(position)
    }

    fun deleteAllChoosePicture() {
        chosen.clear()
    }
}
