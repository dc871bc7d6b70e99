// Stand-in for the host's modlauncher ITransformer: the type only, nothing is ever transformed (see README).
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
