/*
 * Shows the EPSG projection list in a fast-scroll list with a collapsible search bar, and lets the
 * user add custom projections. EpsgLoadTask fills the list when the view is created. It runs again
 * after a projection is created and when a sticky ProjCustomBus event arrives. onEpsgLoadFinished
 * stores each result as the full list in projItemListAll. A search runs ProjSearchTask over that
 * full list and shows only the matches; collapsing the search bar puts the full list back.
 * EventBus registration is tied to onStart and onStop, so events are handled only while the
 * fragment is started.
 */
package com.vn.solnotro.vtools.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionCreator;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.ProjCustomBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjAdapter;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.ProjSearchTask;
import com.vn.solnotro.vtools.Utility.task.EpsgLoadTask;

import es.dmoral.toasty.Toasty;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ConstantConditions")
public class Projections extends Fragment implements View.OnClickListener, EpsgLoadTask.EpsgLoadListener {

    //Properties
    private View spbDataLoading;
    private GeoUtility global;
    private ExpandableLayout expandSearchLayout;
    private FloatingActionButton fabAddProjection, fabSearchProjection;
    private ProjAdapter projAdapter;
    private IndexFastScrollRecyclerView epsgFsrView;
    private LinearLayoutManager epsgLayoutManager;
    private EventBus eventBus;
    /**
     * The full, unfiltered list; search results replace only the adapter's contents, and
     * collapsing the search bar restores this list.
     */
    private ArrayList<ProjItem> projItemListAll;
    private AppCompatEditText txtSearchBox;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabSearchProjection:

                // Expanding reaches the EXPANDED branch of the listener set in onCreateView, which
                // hides the buttons and index bar and focuses the search box.
                expandSearchLayout.expand(true);

                break;
            case R.id.fabAddProjection:

                if (getFragmentManager() != null) {
                    ProjectionCreator projectionCreator = new ProjectionCreator();
                    // The creator's callback reloads the whole EPSG list, which arrives again
                    // through onEpsgLoadFinished.
                    projectionCreator.setProjectionCreatorListener(() -> {
                        if (getActivity() != null)
                            new EpsgLoadTask(getActivity().getApplication(), this).execute();
                    });
                    projectionCreator.show(getFragmentManager(), ProjectionCreator.class.getSimpleName());
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Response UI
        View view = inflater.inflate(R.layout.fm_projection, container, false);

        //Initialize classes
        eventBus = EventBus.getDefault();
        global = new GeoUtility();

        //UI Creating
        if (getContext() != null && getActivity() != null) {

            IcDrawableCustom ic = new IcDrawableCustom(getContext());

            //Loading data progress
            spbDataLoading = view.findViewById(R.id.spbDataLoading);
            spbDataLoading.setVisibility(View.GONE);

            expandSearchLayout = view.findViewById(R.id.expandSearchLayout);
            // This collapse runs before the listener is attached, while txtSearchBox, epsgFsrView,
            // projAdapter and the buttons are still unassigned; the listener below uses all of
            // them.
            expandSearchLayout.collapse();
            expandSearchLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
                // The keyboard is hidden and the query cleared as soon as collapsing begins; the
                // full list is restored only in the COLLAPSED state.
                if (state == ExpandableLayout.State.COLLAPSING) {

                    global.getKeyboardUtil().hide(getActivity());
                    txtSearchBox.setText("");
                    txtSearchBox.clearFocus();

                } else if (state == ExpandableLayout.State.COLLAPSED) {

                    epsgFsrView.setPreviewVisibility(true);
                    epsgFsrView.setIndexBarVisibility(true);
                    fabAddProjection.setVisibility(View.VISIBLE);
                    fabSearchProjection.setVisibility(View.VISIBLE);
                    // Drops any search result by putting back the full list, then scrolls so the
                    // adapter's selected position is at the top.
                    projAdapter.setProjItemList(projItemListAll);
                    epsgLayoutManager.scrollToPositionWithOffset(projAdapter.getSelectedPosition(), 0);

                } else if (state == ExpandableLayout.State.EXPANDED) {

                    epsgFsrView.setPreviewVisibility(false);
                    epsgFsrView.setIndexBarVisibility(false);
                    fabAddProjection.setVisibility(View.GONE);
                    fabSearchProjection.setVisibility(View.GONE);
                    // Focus and keyboard are requested in a post, so they run on a later pass of
                    // the main thread, once the expanded box is shown.
                    txtSearchBox.post(() -> {
                        txtSearchBox.requestFocus();
                        global.getKeyboardUtil().show(getActivity(), txtSearchBox);
                    });
                }
            });

            txtSearchBox = view.findViewById(R.id.txtSearchBox);
            // The hint starts with a count of 0; onEpsgLoadFinished and deletions update it with
            // the real count.
            txtSearchBox.setHint(getString(R.string.search_projection_hint, 0));
            txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                // Only the search action starts a query; other editor actions return false and are
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && txtSearchBox.getText() != null) {

                    //Filter projection
                    ProjSearchTask searchTask = new ProjSearchTask(txtSearchBox.getText().toString(), projItemListAll,
                            list -> {
                                if (projAdapter != null) {
                                    projAdapter.setProjItemList(list);
                                }
                            });
                    searchTask.showProgress(getActivity());
                    // Runs on AsyncTask's shared thread pool rather than the default serial
                    // executor, so it does not wait behind other serially queued tasks.
                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    handled = true;
                }
                return handled;
            });

            AppCompatImageView imgSearchClear = view.findViewById(R.id.imgSearchClear);
            imgSearchClear.setImageDrawable(ic.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
            imgSearchClear.setOnClickListener(v -> {
                // A tap while the box has text clears it and keeps the keyboard up; a tap on an
                // empty box collapses the search bar instead.
                if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() > 0) {

                    txtSearchBox.setText("");
                    txtSearchBox.post(() -> {
                        txtSearchBox.requestFocus();
                        global.getKeyboardUtil().show(getActivity(), txtSearchBox);
                    });

                } else {

                    //Hide toolbar
                    expandSearchLayout.collapse(true);
                }
            });

            AppCompatImageView imgSearchClose = view.findViewById(R.id.imgSearchClose);
            imgSearchClose.setImageDrawable(ic.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
            imgSearchClose.setOnClickListener(v -> expandSearchLayout.collapse(true));

            //Add epsg
            fabAddProjection = view.findViewById(R.id.fabAddProjection);
            fabAddProjection.setOnClickListener(this);
            fabAddProjection.setImageDrawable(ic.IcSizeDp(CommunityMaterial.Icon3.cmd_plus, R.color.green_500, 18));

            //Search
            fabSearchProjection = view.findViewById(R.id.fabSearchProjection);
            fabSearchProjection.setOnClickListener(this);
            fabSearchProjection.setImageDrawable(ic.IcSizeDpWhite(MaterialDesignIconic.Icon.gmi_search, 20));

            //Projection recycler list properties
            projItemListAll = new ArrayList<>();
            // The adapter starts on this empty list; onEpsgLoadFinished later replaces both the
            // field and the adapter's list.
            projAdapter = new ProjAdapter(getContext(), projItemListAll, false);
            epsgLayoutManager = new LinearLayoutManager(getContext());
            epsgFsrView = view.findViewById(R.id.indexFastScrollerRecycler);
            epsgFsrView.setLayoutManager(epsgLayoutManager);
            epsgFsrView.setIndexTextSize(12);
            epsgFsrView.setIndexBarColor(R.color.white_transparent);
            epsgFsrView.setIndexBarCornerRadius(0);
            epsgFsrView.setIndexBarTransparentValue(0.5f);
            epsgFsrView.setIndexbarMargin(0);
            epsgFsrView.setIndexbarWidth(50);
            epsgFsrView.setPreviewPadding(0);
            epsgFsrView.setIndexBarTextColor(R.color.background_transparent);
            epsgFsrView.setIndexbarHighLightTextColor(R.color.accent_transparent);
            epsgFsrView.setIndexBarHighLightTextVisibility(true);
            epsgFsrView.setPreviewVisibility(true);
            epsgFsrView.setIndexBarVisibility(true);
            epsgFsrView.setIndexBarStrokeVisibility(false);
            epsgFsrView.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(getContext()));
            epsgFsrView.setAdapter(projAdapter);

            //Snapping for centering view
            SnapUtil snap = new SnapUtil();
            snap.attachToRecyclerView(epsgFsrView);
        }

        //Apply typeface for the whole layout
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        return view;
    }

    @Override
    public void onEpsgLoadFinished(ArrayList<ProjItem> projItemList) {

        if (projAdapter != null && epsgLayoutManager != null && txtSearchBox != null) {

            // A copy is kept, so the full list is a separate object from the task's result.
            projItemListAll = new ArrayList<>(projItemList);

            projAdapter.setProjItemList(projItemListAll);
            // A new listener is installed on every load, replacing the previous one.
            projAdapter.setProjListener(new ProjAdapter.ProjListener() {
                @Override
                public void onProjDeleted(ProjItem projItem) {

                    //Update text hint for search text box
                    txtSearchBox.setHint(getString(R.string.search_projection_hint, projAdapter.getItemCount()));

                    if (projItem != null && getContext() != null) {

                        Toasty.warning(getContext(), getString(R.string.geo_delete_notify, projItem.getName()), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onProjSelected(ProjItem proj) {

                }
            });

            // After each load, the scroll returns to the adapter's selected projection.
            epsgLayoutManager.scrollToPositionWithOffset(projAdapter.getSelectedPosition(), 0);

            //Update text hint for search text box
            txtSearchBox.setHint(getString(R.string.search_projection_hint, projAdapter.getItemCount()));
        }

        //Stop loading data progress
        if (spbDataLoading != null) spbDataLoading.setVisibility(View.GONE);
    }

    @Override
    public void onEpsgLoadStarted() {
        if (spbDataLoading != null) spbDataLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Because the subscription is sticky, a ProjCustomBus posted while the fragment was stopped is
     * delivered on the next register in onStart. Removing it afterwards stops the same event from
     * triggering another reload at every later onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onProjCustomBus(ProjCustomBus event) {

        //Refresh epsg projection list adapter
        if (getActivity() != null) new EpsgLoadTask(getActivity().getApplication(), this).execute();

        //Remove the sticky event
        eventBus.removeStickyEvent(ProjCustomBus.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        //Register eventBus
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with registering in onStart, so each start registers this
        // fragment only once.
        super.onStop();

        //Unregister eventBus
        eventBus.unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading waits until onCreateView has built the adapter, layout manager and search box,
        // since onEpsgLoadFinished skips its update while any of them is null.
        super.onViewCreated(view, savedInstanceState);

        //Load the projection list
        if (getActivity() != null) new EpsgLoadTask(getActivity().getApplication(), this).execute();
    }
}
