// Stand-in for AE2's IGrid: only the members the mod calls.
package appeng.api.networking;

public interface IGrid {
    Iterable<IGridNode> getNodes();
}
