CastToMulti(CastToXY(Geometry))
