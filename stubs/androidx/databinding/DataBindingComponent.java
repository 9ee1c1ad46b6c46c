// Stand-in for the generated androidx.databinding.DataBindingComponent, which the data-binding
// annotation processor writes for each app and no served jar holds. The app declares no binding
// adapters, so, as generated, it is an empty interface.
package androidx.databinding;

public interface DataBindingComponent {
}
