package co.mellevel.lib.stat.model;

import java.io.Serializable;

/**
 * Base class of the models parsed from JSON with Gson.
 */
public class BaseModel implements Serializable {
}
