/*
 * Feeds a ListView from one mixed list in which Station objects, MenuEntry objects and String
 * headers sit side by side. getItemViewType maps each element's class to type 0, 1 or 2, and
 * getViewTypeCount declares three types so recycled rows come back with the layout of their own
 * type. getView inflates or reuses the matching layout, fills it, and caches its child views in a
 * ViewHolder stored as the row's tag. Station rows show a cached alternate logo when one exists on
 * disk, and otherwise a bundled default image.
 */
package net.veltedor.radio;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter implements ListAdapter {

    private List<Object> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private int sdkVersion;
    private AssetManager assets;
    private static String fontPath = "fonts/JFFlatregular.ttf";

    public PlaylistAdapter(Context context,
                           List<Object> items, AssetManager assets) {

            inflater = LayoutInflater.from(context);
            this.assets = assets;
            this.context = context;
            sdkVersion = Build.VERSION.SDK_INT;
        this.items = items;
    }

    /**
     * Builds the Typeface from the asset file on each call and sets it on the name view only, so
     * description text keeps its layout font.
     */
    private void applyTypeface(ViewHolder holder) {
        // Loading Font Face
        Typeface tf = Typeface.createFromAsset(assets, fontPath);

        // Applying font
        holder.nameView.setTypeface(tf);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position){
        // Types must stay in the range 0 to 2 to match getViewTypeCount; any other class falls
        // through to the base adapter's value.
        if (items.get(position) instanceof Station){
            return 0;
        }
        else if (items.get(position) instanceof MenuEntry){
            return 1;
        }
        else if (items.get(position) instanceof String){
            return 2;
        }
        else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById; header rows fill only
     * nameView.
     */
    static class ViewHolder
    {
        TextView nameView;
        TextView descriptionView;
        ImageView imageView;
        /**
         * Holds the Station or MenuEntry id of the bound row; header rows never set it.
         */
        int stationId;
        int viewType;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder exists from the start so that the viewType assignment after the branches always
        // has an object; each branch replaces it with a new or recycled one.
        ViewHolder holder = new ViewHolder();
        if (getItemViewType(position) == 0){

            Station station = (Station) items.get(position);
            if (convertView == null) {
                // A null convertView means there is no recycled row of this type, so the layout is
                // inflated and its views are looked up once.
                convertView = inflater.inflate(R.layout.playlist_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.descriptionView = (TextView) convertView
                        .findViewById(R.id.desciption);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameView.setText(station.getName());
            holder.descriptionView.setText(station.getDescription());
            holder.stationId = station.getId();
            applyTypeface(holder);
            String imgName = "";
            RequestCreator creator = null;
            // Only the alternate logo is looked up here, which is the one Station.loadAltLogo
            // downloads and saves. A cached file is resolved inside the app's private files
            // directory and shown at 175×175; otherwise the bundled default is drawn at 184×128.
            if (ImageCache.isCached(holder.imageView.getContext(), station.getAltLogoUrl())){
                imgName = ImageCache.getCacheFileName(station.getAltLogoUrl());
                File fileName = holder.imageView.getContext().getFileStreamPath(imgName);
                creator = Picasso.with(holder.imageView.getContext()).load(fileName).resize(175, 175);
            }
            else {
                creator = Picasso.with(holder.imageView.getContext()).
                        load(R.drawable.default_starion_logo).resize(184, 128);
            }
            // into() binds the request to this ImageView. Picasso cancels any earlier request
            // still pending for the same view, so a recycled row does not receive the previous
            // station's image.
            creator.into(holder.imageView);
        }
        else if (getItemViewType(position) == 1){
            MenuEntry menuEntry = (MenuEntry) items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.playlist_other_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.descriptionView = (TextView) convertView
                        .findViewById(R.id.desciption);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameView.setText(menuEntry.getTitle());
            holder.stationId = menuEntry.getId();
            holder.descriptionView.setText(menuEntry.getDescription());
            applyTypeface(holder);

            // Menu icons come from a resource id on the entry and are always resized to 175×175.
            RequestCreator creator = Picasso.with(holder.imageView.getContext()).
                load(menuEntry.getIconResId()).resize(175, 175);
            creator.into(holder.imageView);
        }
        else if (getItemViewType(position) == 2){
            String title = (String) items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.playlist_header_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameView.setText(title);
            applyTypeface(holder);
        }

        holder.viewType = getItemViewType(position);
        return convertView;

    }

    /**
     * Must equal the number of distinct values getItemViewType returns, because ListView keeps one
     * recycle pool per type.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }
}
