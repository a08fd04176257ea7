/*
 * Adds nothing to ArrayList; it is a plain list of any objects.
 */
package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
}
