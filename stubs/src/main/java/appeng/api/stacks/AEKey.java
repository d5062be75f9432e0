// Stand-in for AE2's AEKey: only the members the mod calls.
package appeng.api.stacks;

public abstract class AEKey {
}
