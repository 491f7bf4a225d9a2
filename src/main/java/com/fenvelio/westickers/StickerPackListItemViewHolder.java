/*
 * Holds the views of one row in the sticker pack list, looked up once when the holder is made, so
 * binding a row reuses them instead of searching the layout again.
 */
package com.fenvelio.westickers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class StickerPackListItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The row view itself, kept alongside its child views.
     */
    View container;
    TextView titleView;
    TextView publisherView;
    TextView filesizeView;
    ImageView addButton;
    LinearLayout imageRowView;

    StickerPackListItemViewHolder(final View itemView) {
        super(itemView);
        container = itemView;
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
        filesizeView = itemView.findViewById(R.id.sticker_pack_filesize);
        addButton = itemView.findViewById(R.id.add_button_on_list);
        imageRowView = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
    }
}
