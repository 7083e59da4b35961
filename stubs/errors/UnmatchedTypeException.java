// Stand-in for the host library's unmatched-type error; it is a NoMatchingBranchException.
package errors;

public class UnmatchedTypeException extends NoMatchingBranchException {
}
