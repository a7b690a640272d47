// Stand-in for the host platform's DynamicObjectCollection (kd.bos): the rows of an entry property.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
