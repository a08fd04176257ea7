/*
 * Callback that receives a value wrapped in Optional, which may be empty.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

public interface MRGSAction<T> {
    void execute(Optional<T> value);
}
