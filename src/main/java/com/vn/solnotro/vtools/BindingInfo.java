package com.vn.solnotro.vtools;

import androidx.databinding.BindingBuildInfo;

/**
 * Empty marker class whose annotation carries data-binding build information.
 */
@BindingBuildInfo
public class BindingInfo {

}
