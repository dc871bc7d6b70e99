// Stand-in for the host's modlauncher IEnvironment: typed launch properties (see README).
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    /** A property name with its value type; each key exists once, so keys compare by identity. */
    final class Key<T> {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final class Keys {
        public static final Supplier<Key<Path>> GAMEDIR = key("gamedir");
        public static final Supplier<Key<String>> LAUNCHTARGET = key("launchtarget");
        public static final Supplier<Key<Path>> ASSETSDIR = key("assetsdir");
        public static final Supplier<Key<String>> VERSION = key("version");

        private Keys() { }

        private static <T> Supplier<Key<T>> key(String name) {
            Key<T> key = new Key<>(name);
            return () -> key;
        }
    }
}
