// Stand-in for the generated androidx.databinding.DataBinderMapperImpl, which the data-binding
// annotation processor writes for each app and DataBindingUtil loads: it hands every lookup on to
// the app's mapper (AppDataBinderMapper), which brings in the library mappers.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.vn.solnotro.vtools.AppDataBinderMapper());
  }
}
