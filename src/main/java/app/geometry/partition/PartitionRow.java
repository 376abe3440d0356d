package app.geometry.partition;

/**
 * A row of a swimlane partition grid; a layer that lies in a row reports it.
 */
public class PartitionRow
{
}
