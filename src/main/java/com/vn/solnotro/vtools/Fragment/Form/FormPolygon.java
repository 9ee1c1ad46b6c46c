/*
 * Marks the form fragment as a polygon form by setting the FORM_POLYGON type, then hands view
 * creation to FormBase, so the type is in place before the inherited onCreateView runs.
 */
package com.vn.solnotro.vtools.Fragment.Form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Polygon Form.
 *
 * Form for a polygon feature.
 *
 */

public class FormPolygon extends FormBase {
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFormType("FORM_POLYGON");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
