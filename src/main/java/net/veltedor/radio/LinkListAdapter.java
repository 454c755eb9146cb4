/*
 * Adapts a list of LinkItem entries to list rows, each row showing the entry's image. Rows are
 * recycled through a ViewHolder stored as the view tag. Each bind picks the image source at that
 * moment: the file ImageCache saved for the item's URL, or a bundled placeholder when nothing is
 * cached yet.
 */
package net.veltedor.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LinkListAdapter extends BaseAdapter implements ListAdapter {
    private List<LinkItem> items = new ArrayList<LinkItem>();
    private LayoutInflater inflater;

    public LinkListAdapter(Context context, List<LinkItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LinkItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinkItem item = items.get(position);
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // attached as the tag. A recycled row reuses its holder and skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.linklist_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RequestCreator requestCreator = null;
        if (ImageCache.isCached(holder.imageView.getContext(),
                item.getImageUrl())) {
            String filename = ImageCache.getCacheFileName(item.getImageUrl());
            File file = holder.imageView.getContext().getFileStreamPath(filename);
            requestCreator = Picasso
                    .with(holder.imageView.getContext())

                    .load(file);
        } else {
            requestCreator = Picasso
                    .with(holder.imageView.getContext())
                    .load(R.mipmap.web_links);
        }
        // The cache is checked only here, so an image that finishes downloading after the row is
        // bound appears only once the row is bound again.
        requestCreator.into(holder.imageView);
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
    }
}
