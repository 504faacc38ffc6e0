/*
 * Abstract scorer that maps a single post to a numeric value.
 */
package thibault.SNCollect;

import core.Post;

public abstract class ModelLive {

	abstract double eval(Post p);

}
