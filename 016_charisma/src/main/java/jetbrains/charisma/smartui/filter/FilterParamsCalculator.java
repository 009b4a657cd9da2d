package jetbrains.charisma.smartui.filter;

/**
 * Works out the filter options of FilterParams in the background. FilterParams only keeps it
 * (setFilterParamsCalculation) and calls none of its methods, so it declares none.
 */
public interface FilterParamsCalculator {
}
