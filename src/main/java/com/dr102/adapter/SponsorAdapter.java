package com.dr102.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dr102.model.SponsorItem;
import com.dr102.network.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sponsor images for the grid of the sponsor popup (BaseActivity.showSponsorPopup). Each cell is
 * an ImageView of a fixed square height whose bitmap is fetched from the sponsor's image URL
 * through the shared request queue; the sponsor's title is its content description.
 */
public class SponsorAdapter extends RecyclerView.Adapter<SponsorAdapter.SponsorHolder> {

    private static final int ITEM_SIZE_DP = 100;

    private final Context context;
    private final ArrayList<SponsorItem> sponsorItems;
    // Bitmaps already fetched, by URL, so a rebound cell does not fetch its image again.
    private final HashMap<String, Bitmap> loadedImages = new HashMap<>();

    public SponsorAdapter(Context context, ArrayList<SponsorItem> sponsorItems) {
        this.context = context;
        this.sponsorItems = sponsorItems != null ? sponsorItems : new ArrayList<SponsorItem>();
    }

    @Override
    public SponsorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = Math.round(ITEM_SIZE_DP * context.getResources().getDisplayMetrics().density);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        return new SponsorHolder(imageView, size);
    }

    @Override
    public void onBindViewHolder(final SponsorHolder holder, int position) {
        SponsorItem item = sponsorItems.get(position);
        final String url = item.getImage();
        holder.imageView.setContentDescription(item.getTitle());
        // A cell bound again to the same image keeps what it shows or is still fetching.
        if (url != null && url.equals(holder.url)) {
            return;
        }
        if (holder.request != null) {
            holder.request.cancel();
            holder.request = null;
        }
        holder.url = url;
        Bitmap bitmap = url != null ? loadedImages.get(url) : null;
        holder.imageView.setImageBitmap(bitmap);
        if (bitmap != null || TextUtils.isEmpty(url)) {
            return;
        }
        holder.request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                loadedImages.put(url, response);
                // The cell may have been recycled for another sponsor meanwhile.
                if (url.equals(holder.url)) {
                    holder.request = null;
                    holder.imageView.setImageBitmap(response);
                }
            }
        }, holder.size * 2, holder.size * 2, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The cell stays empty.
                        if (url.equals(holder.url)) {
                            holder.request = null;
                        }
                    }
                });
        VolleyManager.getRequestQueue().add(holder.request);
    }

    @Override
    public int getItemCount() {
        return sponsorItems.size();
    }

    public static class SponsorHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final int size;
        String url;
        ImageRequest request;

        SponsorHolder(ImageView imageView, int size) {
            super(imageView);
            this.imageView = imageView;
            this.size = size;
        }
    }
}
