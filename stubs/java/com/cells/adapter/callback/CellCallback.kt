// Stands in for the cell adapter library's CellCallback: PairHolder implements it and calls
// nothing on it, so it is a marker interface.
package com.cells.adapter.callback

interface CellCallback
