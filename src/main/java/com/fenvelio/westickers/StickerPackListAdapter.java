/*
 * Binds a list of StickerPack objects to RecyclerView rows showing publisher, total size, name, a
 * row of sticker previews and an add button. Each bind rebuilds the preview row: up to
 * maxNumberOfStickersInARow images, loaded with Picasso from a remote URL for non-local packs or
 * from each sticker's local URI otherwise, spaced to spread across the row's measured width.
 * Tapping the row, or the add button while the pack is not whitelisted, passes the pack to the
 * listener given at construction. refreshData and setMaxNumberOfStickersInARow both trigger a full
 * rebind.
 */
package com.fenvelio.westickers;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackListItemViewHolder> {

    private static final String TAG = "StickerPackListAdapter";
    private final OnAddButtonClickedListener onAddButtonClickedListener;
    Context context;
    private List<StickerPack> stickerPacks;
    /**
     * Zero until setMaxNumberOfStickersInARow is called; while it is zero, no previews are drawn.
     */
    private int maxNumberOfStickersInARow;

    public interface OnAddButtonClickedListener {
        void onAddButtonClicked(StickerPack stickerPack);
    }

    StickerPackListAdapter(Context context, List<StickerPack> stickerPacks, OnAddButtonClickedListener onAddButtonClickedListener) {
        this.context = context;
        this.stickerPacks = stickerPacks;
        this.onAddButtonClickedListener = onAddButtonClickedListener;
    }

    /**
     * Stores the new list reference without copying and redraws every row, since no per-item
     * change is reported.
     */
    public void refreshData(List<StickerPack> stickerPacks){
        this.stickerPacks = stickerPacks;
        notifyDataSetChanged();
    }

    @Override
    public StickerPackListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_packs_list_item, parent, false);
        return new StickerPackListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StickerPackListItemViewHolder holder, int position) {
        final StickerPack pack = stickerPacks.get(position);
        // The holder's own context is used for inflation, formatting and Picasso instead of the
        // constructor's field.
        final Context context = holder.publisherView.getContext();
        holder.publisherView.setText(pack.publisher);
        // formatShortFileSize renders the byte total in short units such as KB or MB.
        holder.filesizeView.setText(Formatter.formatShortFileSize(context, pack.getTotalSize()));

        Log.e(TAG, "onBindViewHolder: pack.localStickerPack::" + pack.localStickerPack);
        holder.titleView.setText(pack.name);
        holder.container.setOnClickListener(v -> onAddButtonClickedListener.onAddButtonClicked(pack));
        // Recycled holders still carry the previous pack's images, so the row is cleared before
        // new ones are added.
        holder.imageRowView.removeAllViews();
        // Caps the preview count at the pack's sticker count; e.g. a limit of 5 and a 3-sticker
        // pack show 3.
        int actualNumberOfStickersToShow = Math.min(maxNumberOfStickersInARow, pack.getStickers().size());
        Log.e(TAG, "onBindViewHolder:index  index::" + position);
        Log.e(TAG, "onBindViewHolder:index actualNumberOfStickersToShow::" + actualNumberOfStickersToShow);

        for (int index = 0; index < actualNumberOfStickersToShow; index++) {
            SimpleDraweeView stickerImage = (SimpleDraweeView) LayoutInflater.from(context).inflate(R.layout.sticker_pack_list_item_image, holder.imageRowView, false);
            // localStickerPack is a string flag; any value other than "true" (case ignored) is
            // treated as remote and loaded by a URL built from the pack identifier, the file name
            // and ".png".
            if (!pack.localStickerPack.equalsIgnoreCase("true")) {
                Log.e(TAG, "onBindViewHolder: imagepath:::" + "http://apps.stickerstore.example/apps/" + pack.identifier + "/" + pack.getStickers().get(index).imageFileName + ".png");
                Picasso.with(context)
                        .load("http://apps.stickerstore.example/apps/" + pack.identifier + "/" + pack.getStickers().get(index).imageFileName + ".png")
                        .into(stickerImage);
            } else {
                Log.e(TAG, "onBindViewHolder: getStickers else:: " + pack.getStickers().get(index).getUri());
                // Local packs load from the local URI; the remote uri is only logged.
                Picasso.with(context)
                        .load(pack.getStickers().get(index).getLocalUri())
                        .into(stickerImage);

                File file = new File(pack.getStickers().get(index).getLocalUri().getPath());
                // Integer division truncates to whole KB, so 2047 bytes logs as 1; a missing file
                // reports length 0.
                long file_size = file.length() / 1024;
                Log.d("File Pat", "File Path : " + file.getPath() + ", File size : " + file_size + " KB");
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stickerImage.getLayoutParams();
            // Spreads the full row of slots evenly: e.g. a 1000 px row, a limit of 5 and 100 px
            // images give (1000 - 500) / 4 = 125 px per gap, less the image's own left and right
            // margins. Before the first layout the measured width is 0, the result is negative and
            // no extra margin is applied.
            int marginBetweenImages = ((holder.imageRowView.getMeasuredWidth() - (maxNumberOfStickersInARow * holder.imageRowView.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size))) / (maxNumberOfStickersInARow - 1)) - layoutParams.leftMargin - layoutParams.rightMargin;
            // The last preview gets no trailing gap, so the row ends flush.
            if (index != actualNumberOfStickersToShow - 1) {
                if (marginBetweenImages > 0) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin + marginBetweenImages, layoutParams.bottomMargin);
                    stickerImage.setLayoutParams(layoutParams);
                }
            }
            holder.imageRowView.addView(stickerImage);
        }
        setAddButtonAppearance(holder.addButton, pack);
    }

    private void setAddButtonAppearance(ImageView addButton, StickerPack pack) {
        // Whitelisted packs show the added icon and lose their click handler and ripple
        // background; others get the add icon, a click handler and the theme's selectable
        // background. Each branch resets what the other sets because holders are reused across
        // packs.
        if (pack.getIsWhitelisted()) {
            addButton.setImageResource(R.drawable.sticker_3rdparty_added);
            addButton.setClickable(false);
            addButton.setOnClickListener(null);
            //noinspection deprecation
            addButton.setBackgroundDrawable(null);
        } else {
            addButton.setImageResource(R.drawable.sticker_3rdparty_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddButtonClickedListener.onAddButtonClicked(pack);
                }
            });
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectableItemBackground attribute to a drawable resource id
            // for touch feedback.
            addButton.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            addButton.setBackgroundResource(outValue.resourceId);
        }
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }

    void setMaxNumberOfStickersInARow(int maxNumberOfStickersInARow) {
        // Skips the full rebind when the value has not changed.
        if (this.maxNumberOfStickersInARow != maxNumberOfStickersInARow) {
            this.maxNumberOfStickersInARow = maxNumberOfStickersInARow;
            notifyDataSetChanged();
        }
    }
}
