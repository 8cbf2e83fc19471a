package app.drawable;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import resource.SizedResource;

/**
 * Base class for resources that generate drawables from their constant state.
 *
 * @param <T> the type of drawable.
 */
public abstract class ConstantStateSupplier<T extends Drawable> implements SizedResource<T> {

	/** The base drawable. */
	protected final T drawable;

	/**
	 * Constructs a new instance of the {@link ConstantStateSupplier} class.
	 * @param drawable the drawable that providing the constant state instance.
	 */
	public ConstantStateSupplier(T drawable) {
		// Rejects null at construction rather than at the first get() call.
		Objects.requireNonNull(drawable, "Drawable must not be null!");

		this.drawable = drawable;
	}

	@Override
	final public T get() {
		// Each call builds a new drawable from the shared constant state, so callers can change
		// its bounds or state independently.
		return (T) drawable.getConstantState()
				.newDrawable();
	}

}
