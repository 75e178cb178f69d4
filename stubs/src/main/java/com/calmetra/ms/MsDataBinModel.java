// Stand-in for the host program's class: named by the parts only, none of its members is used.
package com.calmetra.ms;

public class MsDataBinModel
{
}
