package com.velbedor.lens.world.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velbedor.lens.world.R
import com.velbedor.lens.world.bean.QBMinePicBean

/**
 * The saved pictures; in edit mode each chosen one shows a check mark.
 */
class QBMinePictureAdapter(private val mContext: Context, list: MutableList<QBMinePicBean>) :
    BaseQuickAdapter<QBMinePicBean, BaseViewHolder>(R.layout.item_mine_picture, list) {

    private var edit = false
    private val chosen = mutableSetOf<Int>()

    override fun convert(holder: BaseViewHolder, item: QBMinePicBean) {
        Glide.with(mContext).load(item.picUrl).into(holder.getView<ImageView>(R.id.iv_mine_pic))
        holder.setGone(R.id.iv_choose, !(edit && chosen.contains(holder.layoutPosition)))
    }

    fun isEdit(edit: Boolean) {
        this.edit = edit
    }

    fun setChooseDeletePicture(position: Int, choose: Boolean) {
        if (choose) chosen.add(position) else chosen.remove(position)
    }

    fun deleteChooseDeletePicture(position: Int) {
        chosen.remove(position)
    }

    fun setAllPictureNoChoose() {
        chosen.clear()
        notifyDataSetChanged()
    }
}
