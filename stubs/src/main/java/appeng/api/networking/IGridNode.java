// Stand-in for AE2's IGridNode: only the members the mod calls.
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();

    <T> T getService(Class<T> serviceClass);

    Object getOwner();
}
