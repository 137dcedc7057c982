/*
 * Binds a list of CategoryRow entries into RecyclerView cards showing name, description and image.
 * An entry that is not available gets a lock overlay with its required level. Each card is dimmed
 * or fully opaque depending on whether the entry is active. Tapping an unavailable card plays a
 * shake animation. Tapping an available one flips its active flag on the caller's own object and
 * asks the adapter to rebind that position, so onBindViewHolder redraws the new opacity.
 */
package elrara.app2.Profile

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import elrara.app2.R

class CategoryRowAdapter(private val mContext: Context, private val categoryList: List<CategoryRow>) :
    RecyclerView.Adapter<CategoryRowAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_category, parent, false)

        return MyViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val card = categoryList[position]
        holder.name.text = card.name

        holder.desc.text = card.desc

        // image is a nullable resource id handed straight to Glide, and dontTransform stops Glide
        // from applying any scaling transformation to it.
        Glide.with(holder.itemView.context)
            .load(card.image)
            .dontTransform()
            .into(holder.image)

        // A new listener is set on every bind, so a recycled holder's card always acts on the
        // entry it currently shows.
        holder.card.setOnClickListener {
            if (!card.available) {
                //not-unlocked-yet animation
                val shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake)
                holder.itemView.startAnimation(shakeAnimation)
            } else {
                //is-already-unlocked logic
                card.active = !card.active
                notifyItemChanged(position)
            }
        }

        // Both branches set the visibility because holders are recycled; the label is the resource
        // text, a space, then minLvl, so minLvl 5 gives "<text> 5".
        if (!card.available) {
            holder.locklayout.visibility = View.VISIBLE
            holder.unlockAtText.text = mContext.resources.getString(R.string.unlockatlevel) + " " + card.minLvl.toString()
        } else {
            holder.locklayout.visibility = View.INVISIBLE
        }

        // An inactive entry is drawn at 0.2 alpha, an active one at full opacity, and both
        // branches are needed for recycled holders.
        if (!card.active) {
            holder.card.alpha = 0.2f
        }
        else {
            holder.card.alpha = 1f
        }

    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.textCategoryName)
        var desc: TextView = view.findViewById(R.id.textCategoryDesc)
        var image: ImageView = view.findViewById(R.id.categoryRowImage)
        var card: CardView = view.findViewById(R.id.categoryRow_cardlayout)
        var locklayout: ConstraintLayout = view.findViewById(R.id.lockLayout)
        var unlockAtText: TextView = view.findViewById(R.id.unlockAtText)
    }
}
