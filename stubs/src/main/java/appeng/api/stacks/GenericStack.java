// Stand-in for AE2's GenericStack: only the members the mod calls.
package appeng.api.stacks;

public record GenericStack(AEKey what, long amount) {
}
