// Stand-in for AE2's IActionHost: only the members the mod calls.
package appeng.api.networking.security;

public interface IActionHost {
}
