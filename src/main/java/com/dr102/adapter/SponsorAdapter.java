package com.dr102.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.dr102.model.SponsorItem;
import com.dr102.network.VolleyManager;

import java.util.ArrayList;

/**
 * Shows each sponsor's image in the grid of the sponsor popup; the image is fetched from its URL
 * through the shared request queue, and the title is the cell's content description.
 */
public class SponsorAdapter extends RecyclerView.Adapter<SponsorAdapter.SponsorHolder> {
    private final Context context;
    private final ArrayList<SponsorItem> sponsorItems;

    public SponsorAdapter(Context context, ArrayList<SponsorItem> sponsorItems) {
        this.context = context;
        this.sponsorItems = sponsorItems;
    }

    @Override
    public SponsorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // 100 dp in pixels: at density 2.0 the cell is 200 px tall.
        int height = Math.round(100 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return new SponsorHolder(imageView);
    }

    @Override
    public void onBindViewHolder(SponsorHolder holder, int position) {
        final ImageView imageView = holder.imageView;
        final String url = sponsorItems.get(position).getImage();
        imageView.setContentDescription(sponsorItems.get(position).getTitle());
        // The old bitmap is cleared first, so a reused cell stays blank until its own image
        // arrives.
        imageView.setImageBitmap(null);
        // The tag keeps a reused cell from showing an image fetched for its earlier sponsor.
        imageView.setTag(url);
        // Max width and height of 0 keep the decoded size. There is no error listener, so a failed
        // fetch leaves the cell blank.
        VolleyManager.getRequestQueue().add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // A late reply for a sponsor this cell no longer shows is dropped.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null));
    }

    @Override
    public int getItemCount() {
        return sponsorItems.size();
    }

    public static class SponsorHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        SponsorHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
