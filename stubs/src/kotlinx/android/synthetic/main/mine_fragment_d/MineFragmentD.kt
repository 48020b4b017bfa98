// Stand-in for the kotlinx.android.synthetic view accessors of layout mine_fragment_d (Fragment receiver).
package kotlinx.android.synthetic.main.mine_fragment_d

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbedor.lens.world.R

// Each access does a fresh findViewById on the fragment's view (which must exist).
val Fragment.rl: RelativeLayout get() = view!!.findViewById(R.id.rl)
val Fragment.refresh: SwipeRefreshLayout get() = view!!.findViewById(R.id.refresh)
val Fragment.rv_mine_fragment: RecyclerView get() = view!!.findViewById(R.id.rv_mine_fragment)
val Fragment.tv_edit: TextView get() = view!!.findViewById(R.id.tv_edit)
val Fragment.rl_delete: RelativeLayout get() = view!!.findViewById(R.id.rl_delete)
val Fragment.tv_delete_number: TextView get() = view!!.findViewById(R.id.tv_delete_number)
val Fragment.tv_delete: TextView get() = view!!.findViewById(R.id.tv_delete)
