package com.calmetra.alignment;

/**
 * Part 1's tests of the alignment jobs, run against part 2's own EPFLTransform2DOp, which
 * comes first on this module's classpath as it does when part 2 runs.
 */
public class Part2EPFLTransform2DOpTest extends EPFLTransform2DOpTest
{
}
