package com.bridalio.appinfrastructure.web.spring.postredirectget;

import java.util.Map;

/**
 * Gives a GET handler the command of a failed POST, when there was one.
 */
public class PostedArgumentMapper {

    private final Map<String, ?> postedValues;

    public PostedArgumentMapper(final Map<String, ?> postedValues) {
        this.postedValues = postedValues;
    }

    static String key(final Class<?> commandClass) {
        return PostedArgumentMapper.class.getName() + "." + commandClass.getName();
    }

    /**
     * @return the posted command of the same class, or the given one when none was posted
     */
    @SuppressWarnings("unchecked")
    public <T> T mapPostedValues(final T defaultValue) {
        Object posted = postedValues == null ? null : postedValues.get(key(defaultValue.getClass()));
        return posted != null ? (T) posted : defaultValue;
    }
}
