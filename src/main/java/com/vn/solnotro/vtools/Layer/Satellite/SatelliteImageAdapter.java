/*
 * A RecyclerView adapter that lists SatelliteImage entries with thumbnail, id and date. When
 * controls are enabled, it adds a zoom button and a tap sheet for assigning an image to the first
 * or second scene slot. Slot choice is stored in each image's order value. Assigning a slot first
 * resets every item holding it, then redraws all rows and reports to the ImageSatelliteListener.
 * The second slot is refused with a warning when the edition value is -1. Without controls, rows
 * only display data.
 */
package com.vn.solnotro.vtools.Layer.Satellite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class SatelliteImageAdapter extends RecyclerView.Adapter<SatelliteImageAdapter.SatelliteImageHolder>
{
    private final Context context;
    private final GeoUtility global;
    private final IconicsDrawable icZoom;
    private final boolean isShowControl;
    /**
     * The edition is read once at construction, so a change of edition only takes effect in a new
     * adapter.
     */
    private final int versionType;
    /**
     * The list is kept by reference. The order changes made here mutate the caller's
     * SatelliteImage objects, and the getter returns the same list.
     */
    private ArrayList<SatelliteImage> satelliteImageArrayList;
    private ImageSatelliteListener imageSatelliteListener;

    public SatelliteImageAdapter(Context context, ArrayList<SatelliteImage> list, boolean isShowControl)
    {
        this.context = context;
        this.global = new GeoUtility();
        this.satelliteImageArrayList = list;
        this.icZoom = new IcDrawableCustom(context).IcActionBarBlue(CommunityMaterial.Icon3.cmd_select_all);
        this.isShowControl = isShowControl;
        this.versionType = ClientSidCrypto.getEdition();
    }

    /**
     * Resets every item holding slot 1 and leaves slot 2 alone. If item A holds slot 2 and the
     * user picks slot 1 on it, A becomes 1 and no item holds slot 2 afterwards.
     */
    private void clearFirstSelected()
    {
        for (int i = 0; i < this.satelliteImageArrayList.size(); i++)
        {
            SatelliteImage satelliteImage = this.satelliteImageArrayList.get(i);
            if (satelliteImage.getOrder() == 1)
            {
                satelliteImage.setOrder(0);
            }
        }
    }

    /**
     * Mirror of clearFirstSelected for slot 2. Items holding slot 1 are left untouched.
     */
    private void clearSecondSelected()
    {
        for (int i = 0; i < this.satelliteImageArrayList.size(); i++)
        {
            SatelliteImage satelliteImage = this.satelliteImageArrayList.get(i);
            if (satelliteImage.getOrder() == 2)
            {
                satelliteImage.setOrder(0);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list shows an empty list instead of failing.
        return this.satelliteImageArrayList != null ? this.satelliteImageArrayList.size() : 0;
    }

    public ArrayList<SatelliteImage> getSatelliteImageArrayList()
    {
        return satelliteImageArrayList;
    }

    @Override
    public void onBindViewHolder(@NonNull SatelliteImageHolder holder, int position)
    {
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public SatelliteImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new SatelliteImageHolder(LayoutInflater.from(this.context).inflate(R.layout
                .item_satellite_image, parent, false));
    }

    public void setImageSatelliteListener(ImageSatelliteListener imageSatelliteListener)
    {
        this.imageSatelliteListener = imageSatelliteListener;
    }

    /**
     * Swaps the list reference and redraws every row. Order values already set on the new items
     * are shown as they are.
     */
    public void setSatelliteImageArrayList(ArrayList<SatelliteImage> satelliteImageArrayList)
    {
        this.satelliteImageArrayList = satelliteImageArrayList;
        notifyDataSetChanged();
    }

    /**
     * Callbacks receive the adapter position and the image. The first and second callbacks fire
     * only after the slot has been stored, and the zoom callback fires only from the zoom button.
     */
    public interface ImageSatelliteListener
    {
        void onImageSatelliteFirstListener(int position, SatelliteImage image);

        void onImageSatelliteSecondListener(int position, SatelliteImage image);

        void onImageSatelliteZoomListener(int position, SatelliteImage image);
    }

    class SatelliteImageHolder extends RecyclerView.ViewHolder
    {
        final AppCompatImageView imgViewItem;
        final AppCompatImageView imgZoomItem;
        final AppCompatTextView txtIdItem;
        final AppCompatTextView txtDateItem;
        final View spbLoadingItem;
        final BadgerView badgerOrder;

        SatelliteImageHolder(View itemView)
        {
            super(itemView);
            imgViewItem = itemView.findViewById(R.id.imgViewItem);
            imgZoomItem = itemView.findViewById(R.id.imgZoomItem);
            txtIdItem = itemView.findViewById(R.id.txtIdItem);
            txtDateItem = itemView.findViewById(R.id.txtDateItem);
            spbLoadingItem = itemView.findViewById(R.id.spbLoadingItem);
            badgerOrder = itemView.findViewById(R.id.badgerOrder);
            // Typefaces are applied once per holder, not on each bind.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtIdItem);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtDateItem);
        }

        void bindItem(int position)
        {
            SatelliteImage satelliteImage = satelliteImageArrayList.get(position);
            txtIdItem.setText(satelliteImage.getImage_id());
            txtDateItem.setText(satelliteImage.getImage_date());
            // The badge is hidden and the spinner shown on every bind because holders are recycled
            // and may carry the state of a previous row.
            badgerOrder.setVisibility(View.GONE);
            spbLoadingItem.setVisibility(View.VISIBLE);
            // Both Glide callbacks only hide the spinner and return false, so Glide still places
            // the image, or the error drawable, into the view.
            Glide.with(context).load(satelliteImage.getUriImageThumb()).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    spbLoadingItem.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource)
                {
                    spbLoadingItem.setVisibility(View.GONE);
                    return false;
                }
            }).apply(new RequestOptions().error(R.drawable.no_photo_available)).into(imgViewItem);
            if (isShowControl)
            {
                // The badge shows the slot number, so "1" or "2" marks the first or second scene;
                // order 0 keeps it hidden.
                if (satelliteImage.getOrder() > 0)
                {
                    badgerOrder.setVisibility(View.VISIBLE);
                    badgerOrder.setText(String.valueOf(satelliteImage.getOrder()));
                }
                else
                {
                    badgerOrder.setVisibility(View.GONE);
                }
                imgZoomItem.setVisibility(View.VISIBLE);
                imgZoomItem.setImageDrawable(icZoom);
                // The position and image are captured at bind time, and the listeners receive
                // those captured values.
                imgZoomItem.setOnClickListener(v ->
                {
                    if (imageSatelliteListener != null)
                    {
                        imageSatelliteListener.onImageSatelliteZoomListener(position, satelliteImage);
                    }
                });
                itemView.setOnClickListener(v ->
                {
                    AsDialogCustom asDialog = new AsDialogCustom(context)
                            .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true);
                    // The sheet offers only the slots the item does not already hold. An item in
                    // slot 1 sees only the "2" option, and an unselected item sees both.
                    if (satelliteImage.getOrder() != 1)
                    {
                        asDialog.addSheetItem("1", R.string.earth_set_scene_first, R.color.accent);
                    }
                    if (satelliteImage.getOrder() != 2)
                    {
                        asDialog.addSheetItem("2", R.string.earth_set_scene_second, R.color.material_aqua_500);
                    }

                    // The sheet item ids "1" and "2" set in addSheetItem above select the branch
                    // here.
                    asDialog.setListener((item, which) ->
                    {
                        switch (item.getId())
                        {
                            case "1":
                                // Clearing comes before assignment so that the previous holder of
                                // slot 1 is reset and only this item ends up with 1.
                                clearFirstSelected();
                                satelliteImage.setOrder(1);
                                // The whole list is redrawn because the item that lost the slot
                                // may be in any other row.
                                notifyDataSetChanged();
                                if (imageSatelliteListener != null)
                                {
                                    imageSatelliteListener.onImageSatelliteFirstListener(position, satelliteImage);
                                }
                                break;
                            case "2":
                                // With edition -1, the second slot is refused. Order values stay
                                // unchanged and the listener is not called.
                                if (versionType == -1)
                                {
                                    Toasty.warning(context, R.string.lic_has_plan_free_limited, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    clearSecondSelected();
                                    satelliteImage.setOrder(2);
                                    notifyDataSetChanged();
                                    if (imageSatelliteListener != null)
                                    {
                                        imageSatelliteListener.onImageSatelliteSecondListener(position, satelliteImage);
                                    }
                                }
                                break;
                        }
                    }).show();
                });
            }
            else
            {
                // isShowControl is final, so holders of this adapter never get tap or zoom
                // listeners in this mode. The badge stays hidden as set earlier in the bind.
                imgZoomItem.setVisibility(View.GONE);
            }
        }
    }
}
