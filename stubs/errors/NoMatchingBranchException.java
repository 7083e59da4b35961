// Stand-in for the host library's error thrown when no branch matches a value's type.
package errors;

public class NoMatchingBranchException extends RuntimeException {
}
