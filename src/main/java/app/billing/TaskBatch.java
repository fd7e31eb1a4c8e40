/*
 * Plain serializable pair of a BuildingInfo summary and FormCategory items.
 */
package app.billing;

import java.io.Serializable;
import java.util.List;

public class TaskBatch implements Serializable {
    public BuildingInfo summary;
    public List<FormCategory> items;
}
