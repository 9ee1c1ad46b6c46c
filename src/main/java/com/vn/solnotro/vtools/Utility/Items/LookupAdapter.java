/*
 * Shows LookupItem rows in a RecyclerView, each with a code line, a Vietnamese name, an optional
 * English name, and either a colour swatch with hex and RGB text or a pattern image. Each holder
 * reads the adapter's list, shared icons, GeoUtility and one shared long-click listener. Copy,
 * share and long-click all take their text from what the row's text views currently show, so
 * bindItem must run before they do.
 */
package com.vn.solnotro.vtools.Utility.Items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

import java.util.ArrayList;

public class LookupAdapter extends RecyclerView.Adapter<LookupAdapter.ViewHolderCustom> {
    private final Context context;
    private final GeoUtility global;
    private ArrayList<LookupItem> lookupItemList;
    /**
     * These are built once in the constructor, and every view holder shows the same two drawables.
     */
    private final IconicsDrawable icCopy, icShare;

    public LookupAdapter(Context context, ArrayList<LookupItem> lookupItemList){
        this.context = context;
        this.lookupItemList = lookupItemList;
        this.global = new GeoUtility();

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        this.icCopy = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_content_copy);
        this.icShare = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_share_variant);
    }

    @Override
    public int getItemCount() {
        return this.lookupItemList.size();
    }

    /**
     * A null list is ignored and the old list stays. Any other list replaces it, and
     * notifyDataSetChanged makes every visible row rebind.
     */
    public void setLookupItemList(ArrayList<LookupItem> lookupItemList){
        if(lookupItemList != null){
            this.lookupItemList = lookupItemList;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull LookupAdapter.ViewHolderCustom holder, int position) {
        holder.bindItem(position);
    }

    @Override
    @NonNull
    public LookupAdapter.ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(this.context).inflate(R.layout.item_lookup, viewGroup, false);
        return new ViewHolderCustom(v);
    }

    /**
     * The class is an inner, non-static class so that it can read the adapter's context, list,
     * icons, GeoUtility and long-click listener.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder{
        final AppCompatTextView txtLookupCode, txtLookupVn, txtLookupEn, txtLookupHex, txtLookupRgb;
        final AppCompatImageView imgLookupView, imgCopy, imgShare;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);

            this.txtLookupCode = itemView.findViewById(R.id.txtLookupCode);
            this.txtLookupVn = itemView.findViewById(R.id.txtLookupVn);
            this.txtLookupEn = itemView.findViewById(R.id.txtLookupEn);
            this.txtLookupHex = itemView.findViewById(R.id.txtLookupHex);
            this.txtLookupRgb = itemView.findViewById(R.id.txtLookupRgb);
            this.imgLookupView = itemView.findViewById(R.id.imgLookupView);
            this.imgCopy = itemView.findViewById(R.id.imgCopy);
            this.imgCopy.setImageDrawable(icCopy);
            this.imgShare = itemView.findViewById(R.id.imgShare);
            this.imgShare.setImageDrawable(icShare);

            global.getFontsUtil().applyTypefaceRobotoCondensedBold(this.txtLookupCode);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(this.txtLookupVn);
            global.getFontsUtil().applyTypefaceRobotoCondensedItalic(this.txtLookupEn);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(this.txtLookupHex);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(this.txtLookupRgb);
        }

        @SuppressLint("SetTextI18n")
        void bindItem(int position){
            // The position indexes the current list, so after setLookupItemList a rebind reads the
            // new items.
            LookupItem itemData = lookupItemList.get(position);

            // For example, id "5" and code "DT" display as "5 - DT".
            txtLookupCode.setText(itemData.getId() + " - " + itemData.getCode());
            txtLookupVn.setText(itemData.getVn());

            // A null or blank English name hides the view, and its text is also cleared. A
            // recycled row can then neither show a stale name nor copy one.
            if(itemData.getEn() != null && itemData.getEn().trim().length() > 0){
                txtLookupEn.setText("(" + itemData.getEn() + ")");
                txtLookupEn.setVisibility(View.VISIBLE);
            }
            else {
                txtLookupEn.setText("");
                txtLookupEn.setVisibility(View.GONE);
            }

            // A hex starting with "$" stands for a fill pattern rather than a colour
            if(itemData.getHex().startsWith("$")){
                txtLookupHex.setText("");
                txtLookupRgb.setText("");
                txtLookupHex.setVisibility(View.GONE);
                txtLookupRgb.setVisibility(View.GONE);
                // The white background sits behind the pattern image, replacing any colour left
                // from an earlier bind.
                imgLookupView.setBackgroundColor(context.getColor(R.color.white));
                imgLookupView.setImageResource(itemData.getParternRes());
            }
            else{
                txtLookupHex.setText(context.getString(R.string.lookup_color_hex, itemData.getHex()));
                txtLookupRgb.setText(context.getString(R.string.lookup_color_rgb, itemData.getRgb()));
                txtLookupHex.setVisibility(View.VISIBLE);
                txtLookupRgb.setVisibility(View.VISIBLE);
                imgLookupView.setBackgroundColor(itemData.getParseColor());
                // This clears a pattern image left on a recycled view, so only the background
                // colour shows.
                imgLookupView.setImageDrawable(null);
            }

            // The listener is set again on each bind, and getContent reads this holder's text
            // views at click time. It therefore copies whatever the row shows at that moment.
            imgCopy.setOnClickListener(v -> global.copyToClipboard(context, getContent()));

            // This opens the system chooser with the same text the copy button produces, sent as
            // plain text.
            imgShare.setOnClickListener(v -> {
                Intent intentShare = new Intent();
                intentShare.setAction(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, "vTools for Survey");
                intentShare.putExtra(Intent.EXTRA_TEXT, getContent());
                context.startActivity(Intent.createChooser(intentShare, context.getString(R.string.export_share_msg)));
            });

            // One listener object serves all five text views in every row, so it works only on the
            // view it receives.
            txtLookupCode.setOnLongClickListener(onViewLongClickListener);
            txtLookupVn.setOnLongClickListener(onViewLongClickListener);
            txtLookupEn.setOnLongClickListener(onViewLongClickListener);
            txtLookupHex.setOnLongClickListener(onViewLongClickListener);
            txtLookupRgb.setOnLongClickListener(onViewLongClickListener);

            // Rows alternate background: even positions such as 0 and 2 get ripple_item_1, and odd
            // positions get ripple_item_2.
            if((position % 2) == 0)
                itemView.setBackgroundResource(R.drawable.ripple_item_1);
            else
                itemView.setBackgroundResource(R.drawable.ripple_item_2);
        }

        /**
         * Builds one line per visible field, each ending with the platform line separator, the
         * last one included. Hidden views are skipped, so a pattern row with no English name gives
         * just the code line and the Vietnamese line.
         */
        String getContent(){
            final StringBuilder content;
            content = new StringBuilder();

            content.append(txtLookupCode.getText().toString());
            content.append(System.lineSeparator());
            content.append(txtLookupVn.getText().toString());
            content.append(System.lineSeparator());

            if(txtLookupEn.getVisibility() == View.VISIBLE){
                content.append(txtLookupEn.getText().toString());
                content.append(System.lineSeparator());
            }

            if(txtLookupHex.getVisibility() == View.VISIBLE){
                content.append(txtLookupHex.getText().toString());
                content.append(System.lineSeparator());
            }

            if(txtLookupRgb.getVisibility() == View.VISIBLE){
                content.append(txtLookupRgb.getText().toString());
                content.append(System.lineSeparator());
            }

            return content.toString();
        }
    }

    /**
     * A long press briefly marks the text red and bold, copies it to the clipboard and vibrates.
     * It then restores the old look after a delay.
     */
    private final View.OnLongClickListener onViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(v instanceof AppCompatTextView){
                AppCompatTextView view = (AppCompatTextView) v;

                // The typeface and colour are saved before they change so that the delayed restore
                // can put back whatever the view had.
                Typeface oldTypeface = view.getTypeface();
                int oldColor = view.getCurrentTextColor();

                view.setTextColor(v.getContext().getColor(R.color.material_red_500));
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(view);

                global.copyToClipboard(v.getContext(), view.getText().toString());
                global.vibrate(v.getContext(), 100);

                // The delay is in milliseconds, so the highlight lasts about 0.3 seconds. The
                // lambda keeps the captured view and the old values until it runs.
                v.postDelayed(() -> {
                    view.setTypeface(oldTypeface);
                    view.setTextColor(oldColor);
                }, 300);

                // Returning true consumes the long press. Views that are not AppCompatTextView
                // return false and get no highlight or copy.
                return true;
            }
            return false;
        }
    };
}
