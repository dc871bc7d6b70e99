// Stand-in for the host's modlauncher ITransformationService: what BootstrapLauncher calls (see README).
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void onLoad(IEnvironment env, Set<String> otherServices);

    void initialize(IEnvironment environment);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
